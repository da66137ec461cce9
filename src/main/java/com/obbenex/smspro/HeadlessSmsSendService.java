/*
 * Service with no behaviour of its own whose onBind returns null, so no client can bind to it.
 */
package com.obbenex.smspro;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class HeadlessSmsSendService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
