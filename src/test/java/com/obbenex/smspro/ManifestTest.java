/*
 * Asks the PackageManager, limited to this package, which components answer each intent that the
 * default SMS app must handle, and asserts through assertOnly that exactly one does, of the
 * expected class. For the SMS_DELIVER and WAP push receivers and the respond-via-message service
 * it also checks the permission that guards them. It also checks that the launch intent opens
 * SMSActivity. Only the manifest is read; no component is started.
 */
package com.obbenex.smspro;

import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** Job 14: the manifest gives the app the components that the default-SMS-app role needs. */
public class ManifestTest extends PhoneTestBase {

    private static void assertOnly(List<ResolveInfo> found, Class<?> component, String permission) {
        assertEquals(1, found.size());
        // Receivers and activities come back in activityInfo and services in serviceInfo, so the
        // name is read from whichever is set.
        ComponentInfo info = found.get(0).activityInfo != null ? found.get(0).activityInfo : found.get(0).serviceInfo;
        assertEquals(component.getName(), info.name);
        // A null permission skips this check, as it does for the SENDTO activity and the
        // SMS_RECEIVED receiver.
        if (permission != null) {
            assertEquals(permission, found.get(0).activityInfo != null
                    ? found.get(0).activityInfo.permission : found.get(0).serviceInfo.permission);
        }
    }

    @Test
    public void theRoleIntentsReachThisAppsComponents() {
        PackageManager pm = app.getPackageManager();
        String pkg = app.getPackageName();
        assertOnly(pm.queryBroadcastReceivers(new Intent("android.provider.Telephony.SMS_DELIVER").setPackage(pkg), 0),
                PushServiceReciever.class, "android.permission.BROADCAST_SMS");
        // The intent carries the MMS MIME type, since a filter that names a data type matches only
        // intents of that type.
        assertOnly(pm.queryBroadcastReceivers(new Intent("android.provider.Telephony.WAP_PUSH_DELIVER")
                .setType("application/vnd.wap.mms-message").setPackage(pkg), 0),
                MmsReceiver.class, "android.permission.BROADCAST_WAP_PUSH");
        assertOnly(pm.queryIntentServices(new Intent("android.intent.action.RESPOND_VIA_MESSAGE",
                Uri.parse("smsto:5551234")).setPackage(pkg), 0),
                HeadlessSmsSendService.class, "android.permission.SEND_RESPOND_VIA_MESSAGE");
        assertOnly(pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551234")).setPackage(pkg), 0),
                ComposeSMSActivity.class, null);
        assertOnly(pm.queryBroadcastReceivers(new Intent("android.provider.Telephony.SMS_RECEIVED").setPackage(pkg), 0),
                SMSBroadcastReceiver.class, null);
        // The launcher activity must be the list screen.
        assertEquals(SMSActivity.class.getName(), pm.getLaunchIntentForPackage(pkg).getComponent().getClassName());
    }
}
