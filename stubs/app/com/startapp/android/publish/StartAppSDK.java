package com.startapp.android.publish;

import android.app.Activity;

/**
 * Stand-in for StartApp's ad SDK, an ad service that is not rebuilt here: init takes the app id
 * and returns, so the activity that starts it runs; no ad is shown.
 */
public class StartAppSDK {

    public static void init(Activity activity, String appId, boolean returnAds) {
    }
}
