/*
 * Camera-capture support and loading of downscaled, upright bitmaps. A capture file is created in
 * app-specific external pictures storage and exposed as a URI suited to the OS version. Loading
 * decodes the image in two passes, bounds first to choose a power-of-two sample size and then the
 * pixels, and finally rotates the result to match its EXIF orientation. Every public method
 * returns null instead of throwing when anything fails.
 */
package com.syvonex.engage.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageHelper {

    private static final String TAG = "ENGAGE";
    private static final String CLASS = ImageHelper.class.getSimpleName();
    /**
     * FileProvider authority; it must match the provider declared in the manifest, or
     * getUriForFile fails.
     */
    private static final String EFFECTIVE_FILEPROVIDER = "com.syvonex.engage.android.fileprovider";

    public static File generateCaptureImageFile(Context context) {

        File file = null;

        try {
            // Returns null without trying when external storage is not mounted.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                file = File.createTempFile("IMG_", ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            }
        } catch (Exception exception) {
            Log.e(TAG, CLASS + " : generateCaptureImageFile : exception : " + exception.getMessage());
        }

        return file;
    }

    public static Uri generateCaptureImageUri(Context context, File file) {

        Uri uri = null;

        try {
            // Below Android N a plain file URI is used. From N onward a content URI through
            // FileProvider is used, since passing file URIs to other apps fails there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(file);
            } else {
                uri = FileProvider.getUriForFile(context, EFFECTIVE_FILEPROVIDER, file);
            }
        } catch (Exception e) {
            Log.e(TAG, CLASS + " : generateCaptureImageUri : exception : " + e.getMessage());
        }

        return uri;
    }

    public static Bitmap getBitmapFromFile(File file) {

        Bitmap bitmap = null;

        try {
            String path = file.getAbsolutePath();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeFile(path, opts);

            opts.inSampleSize = getScalingFactor(opts);
            opts.inJustDecodeBounds = false;

            Bitmap bmp = BitmapFactory.decodeFile(path, opts);

            // May return a new rotated bitmap and recycle bmp.
            bitmap = rotateImageIfRequired(bmp, path);

        } catch (Exception e) {
            Log.e(TAG, CLASS + " : getBitmapFromFile : exception : " + e.getMessage());
        }

        return bitmap;
    }

    public static Bitmap loadBitmap(Context context, String filename) {

        Bitmap bitmap = null;
        FileInputStream fis = null;

        try {
            File file = context.getFileStreamPath(filename);

            fis = new FileInputStream(file);

            String path = file.getAbsolutePath();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // This pass consumes the stream, so a fresh one is opened for the real decode.
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();

            fis = new FileInputStream(file);

            options.inJustDecodeBounds = false;
            // outWidth and outHeight from the first pass are still set, so these two lines can run
            // in either order.
            options.inSampleSize = getScalingFactor(options);

            bitmap = BitmapFactory.decodeStream(fis, null, options);

            bitmap = rotateImageIfRequired(bitmap, path);

            fis.close();

        } catch (Exception e) {
            Log.e(TAG, CLASS + " : loadBitmap exception : " + e.getMessage());
            try {
                if (fis != null) fis.close();
            } catch (IOException ignored) { }
        }

        return bitmap;
    }

    // Largest power of two that keeps both halved dimensions at or above the required size
    private static int getScalingFactor(BitmapFactory.Options opts) {

        final int REQUIRED_HEIGHT = 384;
        final int REQUIRED_WIDTH = 512;

        int scalingFactor = 1;

        int height = opts.outHeight;
        int width = opts.outWidth;

        // Images already within 512x384 in both dimensions are decoded at full size.
        if (height > REQUIRED_HEIGHT || width > REQUIRED_WIDTH) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // For a 4000x3000 image the halves are 2000 and 1500. They pass at 1 and at 2 but fail
            // at 4 (375 < 384), so the factor is 4 and the decode is 1000x750.
            while ((halfHeight / scalingFactor) >= REQUIRED_HEIGHT
                    && (halfWidth / scalingFactor) >= REQUIRED_WIDTH) {
                scalingFactor *= 2;
            }
        }

        return scalingFactor;
    }

    private static Bitmap rotateImageIfRequired(Bitmap bitmap, String path) {
        try {

            ExifInterface ei = new ExifInterface(path);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            int angle = 0;

            // Only the three pure rotations are handled; mirrored orientations and unknown values
            // leave the image unchanged.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
            }

            if (angle != 0) {

                Matrix matrix = new Matrix();
                matrix.postRotate(angle);

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                // filter=true smooths the result; width and height swap for 90 and 270 degrees.
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

                // The input is recycled, so callers must use only the returned bitmap.
                bitmap.recycle();

                return rotated;
            }

            return bitmap;

        } catch (Exception e) {
            Log.e(TAG, CLASS + " : rotateImageIfRequired exception : " + e.getMessage());

            // On failure the input is returned unrotated.
            return bitmap;
        }
    }
}
