// Stand-in for Android Image Cropper's CropImage: picks an image with the system chooser, starts
// CropImageActivity on it and reads that activity's result.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Process;

public final class CropImage {
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 301;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 302;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = Activity.RESULT_FIRST_USER;
    static final String EXTRA_MIN_SIZE = "cropper.minSize";
    static final String EXTRA_MAX_SIZE = "cropper.maxSize";
    static final String EXTRA_ERROR = "cropper.error";

    private CropImage() { }

    /**
     * Only ACTION_GET_CONTENT sources are offered here, while the library's chooser also lists
     * camera apps.
     */
    public static void startPickImageActivity(Activity activity) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(Intent.createChooser(pick, "Select source"), PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    public static Uri getPickImageResultUri(Context context, Intent data) {
        // A null Intent gives null here, whereas the library then returns the Uri of its camera
        // capture file.
        return data == null ? null : data.getData();
    }

    /** True when reading uri needs READ_EXTERNAL_STORAGE: not granted, and a content: Uri of another app. */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (context.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED || !"content".equals(uri.getScheme())) {
            return false;
        }
        ProviderInfo provider = context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
        return provider == null || !context.getPackageName().equals(provider.packageName);
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult(data.getData(), (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private int[] minSize;
        private int[] maxSize;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        // CropImageActivity crops without an interactive view, so the guidelines, touch, zoom and
        // overlay options have nothing to act on.
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setMultiTouchEnabled(boolean enabled) {
            return this;
        }

        public ActivityBuilder setAutoZoomEnabled(boolean enabled) {
            return this;
        }

        public ActivityBuilder setShowCropOverlay(boolean show) {
            return this;
        }

        public ActivityBuilder setMinCropResultSize(int width, int height) {
            minSize = new int[]{width, height};
            return this;
        }

        public ActivityBuilder setMaxCropResultSize(int width, int height) {
            maxSize = new int[]{width, height};
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class).setData(source)
                    .putExtra(EXTRA_MIN_SIZE, minSize).putExtra(EXTRA_MAX_SIZE, maxSize);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Only the cropped Uri and the error are kept, while the library's result also carries the
     * original Uri, the crop rectangle, the rotation and the sample size.
     */
    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        private ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
