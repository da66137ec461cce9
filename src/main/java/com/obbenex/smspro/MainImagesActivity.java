/*
 * Lets the user pick an image from device storage and returns its file path to the calling
 * activity. Once read and write storage permission are held, loadImageGallery shows a progress
 * dialog and starts a worker thread that fills the path list through loadImagePaths. That thread
 * then signals a Handler, which either shows the empty-gallery message or attaches ImageAdapter to
 * the grid. The adapter fetches each cell's thumbnail lazily through getThumbnail and keeps it in
 * a path-keyed cache shared with the activity. Tapping a cell finishes the activity with result
 * code 500 and the chosen path in the "imagePath" extra.
 */
package com.obbenex.smspro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

public class MainImagesActivity extends Activity {

    /**
     * Paths in display order, filled on the worker thread; the adapter and click listener read it
     * only after the handler message arrives.
     */
    private ArrayList<String> imagePathStringArrayList = new ArrayList<>();
    public boolean isSelectionModeEnabled;
    public ArrayList<Integer> selectionIntegerArrayList;
    private ProgressDialog imgProgressDialog, mDelayProgressDialog;
    public ImageAdapter mImageAdapter;
    private GridView imagesGrid;
    private Activity mActivity;
    private boolean isNoImage;
    private TextView noImgMsgTextView;
    // Reference to ContentResolver
    private ContentResolver contentResolver;
    /**
     * Thumbnail cache keyed by file path, filled by getView and emptied in full once it holds more
     * than 300 entries.
     */
    private LinkedHashMap<String, Bitmap> bitmapImageMap = new LinkedHashMap<>();

    private Cursor cursor;
    /**
     * Starts as the screen dpi, then onCreate scales it into the pixel value that sets each grid
     * cell's width and height.
     */
    public int densityDpi;
    /**
     * Unscaled screen dpi, captured before densityDpi is multiplied.
     */
    public int deviceDensity;
    private static final int REQUEST_READ_STORAGE = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_grid_layout);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // For example, a density of 3.0 gives 480.
        densityDpi = (int) (metrics.density * 160f);
        deviceDensity = densityDpi;
        // The factor grows with density, so 480 becomes (int)(480 * 2.2) = 1056; values below 240
        // are left unscaled.
        if (densityDpi >= 560) {
            densityDpi = (int) (densityDpi * 2.8);
        } else if (densityDpi >= 480) {
            densityDpi = (int) (densityDpi * 2.2);
        } else if (densityDpi >= 400) {
            densityDpi = (int) (densityDpi * 1.8);
        } else if (densityDpi >= 320) {
            densityDpi = (int) (densityDpi * 1.45);
        } else if (densityDpi >= 240) {
            densityDpi = (int) (densityDpi * 1);
        }
        selectionIntegerArrayList = new ArrayList<>();
        System.out.println("densityDpi >>>  " + densityDpi);
        imagesGrid = (GridView) findViewById(R.id.gridView);
        noImgMsgTextView = (TextView) findViewById(R.id.noImgMsgTextView);
        mActivity = MainImagesActivity.this;
        // Tablets, meaning large or xlarge screens, are held in landscape with five columns, while
        // phones stay in portrait with the layout's own column count.
        if (isTablet(mActivity)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            imagesGrid.setNumColumns(5);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // Loading starts here only if both permissions are already granted; otherwise both are
        // requested and onRequestPermissionsResult starts loading instead.
        boolean hasPermissions = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermissions) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_READ_STORAGE);
        } else {
            try {
                loadImageGallery();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void loadImageGallery() throws Exception {
        imgProgressDialog = ProgressDialog.show(mActivity, "", "loading images...");
        // Clearing first means a second call rebuilds the list instead of appending duplicate
        // paths.
        imagePathStringArrayList.clear();
        bitmapImageMap.clear();
        // A Handler built with no looper binds to the calling thread, which is the UI thread for
        // both callers here, so handleMessage can touch views.
        final Handler imageLoadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Set only by loadImagePaths when the query returned no rows.
                if (isNoImage) {
                    imagesGrid.setVisibility(View.GONE);
                    noImgMsgTextView.setVisibility(View.VISIBLE);
                    Toast mToast = Toast.makeText(mActivity, "No image available", Toast.LENGTH_LONG);
                    mToast.setGravity(Gravity.CENTER, 0, 0);
                    mToast.show();
                    imgProgressDialog.dismiss();
                } else {
                    mImageAdapter = new ImageAdapter(mActivity);
                    imagesGrid.setAdapter(mImageAdapter);
                    imagesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView adapterView, View view, int pos, long id) {
                            Intent i = new Intent();
                            // pos indexes the same list that getCount reports, so it maps straight
                            // to a path.
                            i.putExtra("imagePath", imagePathStringArrayList.get(pos));
                            setResult(500, i);
                            finish();
                        }
                    });
                    imgProgressDialog.dismiss();
                }
            }
        };
        // The media query runs off the UI thread, and contentResolver is assigned before the
        // message is sent, so getThumbnail calls made by the adapter find it set.
        new Thread() {
            public void run() {
                contentResolver = getContentResolver();
                loadImagePaths(MainImagesActivity.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                imageLoadHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Looks up the media row whose DATA column equals path to get its _ID, then asks the provider
     * for that image's MINI_KIND thumbnail. The result is null when no row matches.
     */
    public Bitmap getThumbnail(ContentResolver cr, String path) throws Exception {
        Bitmap bitmap = null;
        Cursor ca = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (ca != null && ca.moveToFirst()) {
            int id = ca.getInt(ca.getColumnIndex(MediaStore.MediaColumns._ID));
            ca.close();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 decodes the thumbnail at half its width and height.
            options.inSampleSize = 2;
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, options);
        } else {
            ca.close();
        }
        return bitmap;
    }

    /**
     * Adapter to display images in GridView
     */
    private class ImageAdapter extends BaseAdapter {

        private Context context;

        public ImageAdapter(Context localContext) {
            context = localContext;
        }

        public int getCount() {
            return imagePathStringArrayList.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // Once the cache exceeds 300 entries it is emptied whole, and later cells reload their
            // thumbnails from the provider.
            if (bitmapImageMap.size() > 300) {
                bitmapImageMap.clear();
            }
            ImageView picturesView;
            // if it's not recycled, initialize some attributes
            if (convertView == null) {
                picturesView = new ImageView(context);
            } else {
                picturesView = (ImageView) convertView;
            }
            picturesView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            picturesView.setPadding(5, 5, 5, 5);
            // With 480 dpi, densityDpi is 1056 and the conversion divides by 480 / 160 = 3, so
            // each cell is 352 by 352 pixels.
            picturesView.setLayoutParams(new GridView.LayoutParams((int) getActualDPsFromPixels(MainImagesActivity.this, densityDpi), (int) getActualDPsFromPixels(MainImagesActivity.this, densityDpi)));
            try {
                // A cache hit reuses the bitmap; a miss queries the provider on this thread and
                // caches the result, even when it is null.
                Bitmap mBitmap = bitmapImageMap.get(imagePathStringArrayList.get(position));
                if (mBitmap != null) {
                    picturesView.setImageBitmap(mBitmap);
                } else {
                    mBitmap = getThumbnail(contentResolver, imagePathStringArrayList.get(position));
                    picturesView.setImageBitmap(mBitmap);
                    bitmapImageMap.put(imagePathStringArrayList.get(position), mBitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            picturesView.setBackgroundResource(R.drawable.grid_bg);
            picturesView.setColorFilter(0);
            return picturesView;
        }
    }

    /**
     * Reads the DATA column of every row under contentUri into imagePathStringArrayList, sets
     * isNoImage when the query returns no rows, and reverses the list.
     */
    public void loadImagePaths(Context context, Uri contentUri) {
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                imagePathStringArrayList.add(cursor.getString(column_index));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    // The handler reads this flag to choose between the empty message and the
                    // grid.
                    isNoImage = true;
                }
                cursor.close();
            }
            // This runs in finally, so the list ends up in the reverse of the provider's row order
            // even if iteration throws.
            Collections.reverse(imagePathStringArrayList);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_READ_STORAGE: {
                // Only the first result, for read storage, is checked; if it is denied, a toast
                // explains why and the activity closes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        loadImageGallery();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast toast = Toast.makeText(MainImagesActivity.this, "The app was not allowed to read to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    finish();
                }
            }
        }
    }

    public float getActualDPsFromPixels(Context context, int pixels) {
        Resources r = context.getResources();
        // Divides by the screen's scale factor, so 1056 pixels at 480 dpi gives 1056 / 3 = 352.
        float dps = pixels / ((float) r.getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return dps;
    }

    public static boolean isTablet(Context context) {
        // Masks the size bits of screenLayout, so both large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
