/*
 * Checks the permission flow of the list screen under Robolectric, which shows no permission
 * dialog. launchWithoutPermissions denies the three permissions, builds SMSActivity and asserts
 * that it asked for exactly them with request code 100. Each test then feeds
 * onRequestPermissionsResult by hand. With all three granted, the seeded message reaches the list;
 * with one refused, a toast appears and the activity finishes.
 */
package com.obbenex.smspro;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launch asks for the three permissions; granted, the list loads; refused, it closes. */
public class LaunchTest extends PhoneTestBase {

    private static final String[] PERMISSIONS = { Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS };

    /**
     * Denying first makes the activity's check fail, so setup() reaches the request asserted
     * below, and the activity is returned still waiting for its result.
     */
    private SMSActivity launchWithoutPermissions() {
        shadowOf(app).denyPermissions(PERMISSIONS);
        SMSActivity activity = Robolectric.buildActivity(SMSActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        return activity;
    }

    @Test
    public void grantedPermissionsLoadTheList() throws Exception {
        com.obbenex.smspro.stubs.Phone.addSms(1, "+15550001111", 1000L, 1, "Hello");
        final SMSActivity activity = launchWithoutPermissions();
        activity.onRequestPermissionsResult(100, PERMISSIONS, new int[] { PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        // The grant does not fill the list at once, so the adapter can still be null here;
        // idleUntil pumps the main looper until it is set, else fails with "timed out".
        idleUntil(() -> list(activity).getAdapter() != null);
        assertEquals(1, list(activity).getAdapter().getCount());
    }

    @Test
    public void aRefusedPermissionClosesTheScreen() {
        SMSActivity activity = launchWithoutPermissions();
        // Only the middle entry is refused, which shows that a single denial among grants is
        // enough to close the screen.
        activity.onRequestPermissionsResult(100, PERMISSIONS, new int[] { PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The app was not allowed for required permissions."));
        assertTrue(activity.isFinishing());
    }
}
