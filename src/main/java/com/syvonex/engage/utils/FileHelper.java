/*
 * Static stream and file utilities that log failures under the "ENGAGE" tag and report them
 * through return values instead of exceptions. Asset text is read whole into memory and decoded as
 * UTF-8, streams are copied chunk by chunk, and files are deleted by bare name from the app's
 * private files directory.
 */
package com.syvonex.engage.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileHelper {

    private static final String TAG = "ENGAGE";
    private static final String CLASS = FileHelper.class.getSimpleName();

    /**
     * Chunk size of 10240 bytes, shared by both read loops; it limits each read, not the total
     * size handled.
     */
    private static int DEFAULT_BUFFER_SIZE = 1024 * 10;

    public static String readAssetFile(Context context, String path) {

        // Stays empty on failure, so a missing asset and an empty asset both yield "".
        String file = "";

        try (InputStream input = context.getAssets().open(path)) {

            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            int read;

            while ((read = input.read(buffer)) != -1) {
                // The chunks are decoded together, so a multi-byte UTF-8 character split across a
                // 10240-byte chunk boundary stays whole.
                bytes.write(buffer, 0, read);
            }

            file = new String(bytes.toByteArray(), StandardCharsets.UTF_8);

        } catch (IOException e) {
            Log.e(TAG, CLASS + " : readAssetFile exception : " + path + " : ", e);
        }

        return file;
    }

    public static boolean copyStream(InputStream input, OutputStream output) {

        boolean isCopied = false;

        try {
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

            int read;

            while ((read = input.read(buffer)) != -1)
                output.write(buffer, 0, read);

            // Both streams are closed only after the whole copy succeeds, so the caller must not
            // reuse either one after a true result.
            input.close();
            output.flush();
            output.close();

            isCopied = true;

        } catch (Exception e) {
            Log.e(TAG, CLASS + " : copyStream exception: " + e.getMessage());
        }

        return isCopied;
    }

    public static boolean deleteFile(Context context, String name) {

        boolean deleted = false;

        try {
            // Resolves the name inside the app's private files directory, so the name must not
            // contain path separators.
            File file = context.getFileStreamPath(name);

            if (file != null) {
                // Reports false when no such file exists as well as when the deletion fails.
                deleted = file.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, CLASS + " : deleteFile exception: " + name + " : " + e.getMessage());
        }

        return deleted;
    }
}
