/*
 * Receives broadcasts and ignores them; onReceive has an empty body, so nothing happens.
 */
package com.obbenex.smspro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Placeholder push receiver; it does nothing.
 */
public class PushServiceReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
