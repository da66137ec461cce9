package com.obbenex.smspro.stubs;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Stand-in for the phone's SMS service, which Robolectric lacks: SmsManager.getDefault() asks it
 * for the subscription that sends SMS, and this phone answers its one SIM, subscription 1, so
 * divideMessage divides the text as the phone would. Sends are still recorded by Robolectric's
 * ShadowSmsManager. Registered in robolectric.properties.
 */
@Implements(SmsManager.class)
public class SmsService extends ShadowSmsManager {

    @Implementation
    protected int getSubscriptionId() {
        return 1;
    }
}
