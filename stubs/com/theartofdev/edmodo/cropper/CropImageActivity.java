// Stand-in for Android Image Cropper's CropImageActivity: with no interactive view, it crops the
// centre of the picked image to the asked size, writes it to the cache and returns its Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setResult(RESULT_OK, new Intent().setData(crop(getIntent())));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        }
        finish();
    }

    private Uri crop(Intent intent) throws IOException {
        Bitmap picked;
        try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
            picked = BitmapFactory.decodeStream(in);
        }
        if (picked == null) {
            throw new IOException("Cannot read an image from " + intent.getData());
        }
        int width = picked.getWidth();
        int height = picked.getHeight();
        int[] min = intent.getIntArrayExtra(CropImage.EXTRA_MIN_SIZE);
        int[] max = intent.getIntArrayExtra(CropImage.EXTRA_MAX_SIZE);
        if (min == null) {
            min = new int[]{1, 1};
        }
        if (max == null) {
            max = new int[]{width, height};
        }
        // The largest centred rectangle with the aspect ratio of the maximum size.
        int cropWidth = Math.max(1, Math.min(width, (int) ((long) height * max[0] / max[1])));
        int cropHeight = Math.max(1, Math.min(height, (int) ((long) cropWidth * max[1] / max[0])));
        Bitmap cropped = Bitmap.createBitmap(picked, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        // A crop smaller than the minimum is scaled up to it here, whereas the library stops the
        // user from making the crop window that small.
        int outWidth = Math.max(min[0], Math.min(max[0], cropWidth));
        int outHeight = Math.max(min[1], Math.min(max[1], cropHeight));
        Bitmap result = Bitmap.createScaledBitmap(cropped, outWidth, outHeight, true);
        File file = new File(getCacheDir(), "cropped-" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
