/*
 * Checks the image grid screen and the path from a list row's picture to a contact photo. Tapping
 * the picture opens the grid for a result, the chosen path goes to a crop activity, and the
 * cropped bitmap is saved as the contact's photo. Test images are real PNG files in a temporary
 * folder, registered with the Phone stub so the grid can find them. Storage permissions are
 * granted or denied per test.
 */
package com.obbenex.smspro;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obbenex.smspro.stubs.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: the image grid, and a picked image cropped into a contact's photo. */
public class ContactPictureTest extends PhoneTestBase {

    /**
     * Both storage permissions are granted or refused together; the denied test passes its two
     * results in this order.
     */
    private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a 40 by 40 PNG under the given name, registers its path and returns that path, which
     * the grid hands back when the image is tapped.
     */
    private String image(String name) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Phone.addImage(file.getPath());
        return file.getPath();
    }

    private MainImagesActivity openGrid() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        MainImagesActivity grid = Robolectric.buildActivity(MainImagesActivity.class).setup().get();
        // Loading ends in one of two states, a set adapter or the visible no-image text, so this
        // waits for either.
        idleUntil(() -> grid.mImageAdapter != null || grid.findViewById(R.id.noImgMsgTextView).getVisibility() == View.VISIBLE);
        return grid;
    }

    private static int width(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void theGridShowsTheImagesNewestFirstAndReturnsTheTappedOne() throws Exception {
        image("older.png");
        String newest = image("newest.png");
        MainImagesActivity activity = openGrid();
        GridView grid = activity.findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        // Position 0 holds the newer file, so tapping it must return newest's path under result
        // code 500 and close the grid.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(500, shadowOf(activity).getResultCode());
        assertEquals(newest, shadowOf(activity).getResultIntent().getStringExtra("imagePath"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noImageIsSaid() throws Exception {
        MainImagesActivity activity = openGrid();
        // With no images registered, the grid reports this by toast and hides itself.
        assertEquals("No image available", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.gridView).getVisibility());
    }

    @Test
    public void refusedStorageClosesTheGrid() {
        shadowOf(app).denyPermissions(STORAGE);
        MainImagesActivity activity = Robolectric.buildActivity(MainImagesActivity.class).setup().get();
        // Calls the permission callback directly with request code 100 and both results denied, as
        // the system would after a refusal.
        activity.onRequestPermissionsResult(100, STORAGE,
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The app was not allowed to read to your storage."));
        assertTrue(activity.isFinishing());
    }

    /** Taps the picture of the list's first row, picks the image and crops it to a square of size. */
    private void pickAndCrop(SMSActivity activity, String path, int size) {
        list(activity).getChildAt(0).findViewById(R.id.imgViewUser).performClick();
        // Row pictures start the grid with request code 100; its 500 result then starts the crop
        // intent on a file URI of the chosen path.
        ShadowActivity.IntentForResult images = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainImagesActivity.class.getName(), images.intent.getComponent().getClassName());
        assertEquals(100, images.requestCode);
        shadowOf(activity).receiveResult(images.intent, 500, new Intent().putExtra("imagePath", path));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(new File(path)), crop.intent.getData());
        // The crop result carries a square bitmap in the "data" extra, and size sets its width and
        // height.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Counts every photo data row in the contacts provider, which shows whether a second crop adds
     * a row or replaces one.
     */
    private int photoRows() {
        Cursor c = app.getContentResolver().query(Uri.parse("content://com.android.contacts/data"), null,
                "mimetype = 'vnd.android.cursor.item/photo'", null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void aCroppedImageBecomesTheContactsPhotoInTheList() throws Exception {
        Phone.addContact("Alice Smith", "+15551230001");
        Phone.addSms(1, "+15551230001", 2000L, 1, "Hello");
        Phone.addSms(1, "+15550009999", 1000L, 1, "From a stranger");
        String path = image("face.png");
        SMSActivity activity = launchList();
        ListView list = list(activity);
        // Row 1 is the stranger, whose message is older than Alice's; with no contact to hold a
        // photo, tapping its picture starts nothing.
        list.getChildAt(1).findViewById(R.id.imgViewUser).performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        pickAndCrop(activity, path, 20);
        assertEquals(1, photoRows());
        // The new photo is read back by phone number through QuickContactHelper, and Alice's row
        // shows it at the cropped width.
        assertEquals(20, new QuickContactHelper(app, "+15551230001").getThumbnailImg().getWidth());
        assertEquals(20, width(row(list, 0).findViewById(R.id.imgViewUser)));

        pickAndCrop(activity, path, 30);
        // A second crop still leaves one photo row, so the existing photo is replaced, and both
        // readers see the new 30-wide image.
        assertEquals(1, photoRows());
        assertEquals(30, new QuickContactHelper(app, "+15551230001").getThumbnailImg().getWidth());
        assertEquals(30, width(row(list, 0).findViewById(R.id.imgViewUser)));
    }
}
