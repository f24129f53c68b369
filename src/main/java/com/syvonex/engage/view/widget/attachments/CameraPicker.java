package com.syvonex.engage.view.widget.attachments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import com.syvonex.engage.R;
import com.syvonex.engage.utils.ImageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Uses the camera app to take one photo, which is written to a file prepared before launch.
 */
class CameraPicker implements AttachmentPicker {

    //
    // After the activity returns, we have nothing on the resultIntent (intent.getData() == null)
    // so we use externalFile to point to the last image captured.
    //

    private ActivityResultLauncher<Intent> launcher = null;
    /**
     * Written to again on each startActivity, so only the most recent capture can be imported.
     */
    private File externalFile = null; // file the camera writes the captured image to
    private final AttachmentContainer listener;

    public CameraPicker(AttachmentContainer listener) {
        this.listener = listener;
    }

    @Override
    public void setLauncher(ActivityResultLauncher<Intent> launcher) { this.launcher = launcher; }

    /*
     * Start the camera activity, the camera can capture single images.
     */
    @Override
    public void startActivity(Context ctx) {

        if (launcher == null) return; // Still not registered!

        // if there is no camera on the device, do nothing
        boolean deviceHasCameraAbility = ctx.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        if (!deviceHasCameraAbility) {
            listener.errorOnAttachment(R.string.no_camera_available);
            return;
        }

        externalFile = ImageHelper.generateCaptureImageFile(ctx);
        if (externalFile == null) {
            listener.errorOnAttachment(R.string.error_creating_image_file);
            return;
        }

        // Get a content:// uri for the file path
        Uri imageUri = ImageHelper.generateCaptureImageUri(ctx, externalFile);
        if (imageUri == null) {
            listener.errorOnAttachment(R.string.error_creating_image_file);
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Tell the camera app that we are granting file access rights
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Put the URI so the camera can use it to write the captured image
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        /*
         * Verify that the intent will resolve to an activity
         */
        if (intent.resolveActivity(ctx.getPackageManager()) == null) {
            listener.errorOnAttachment(R.string.no_image_capture_activity_available);
            return;
        }


        // Launched only after every check has passed, so externalFile always matches the URI given
        // to the camera.
        launcher.launch(intent);
    }

    /*
     * When the activity ends calls the listener.addAttachment so it can load this new attachment.
     * The shared file (externalFile) is a generated JPEG image file.
     */
    @Override
    public void onActivityResult(ActivityResult result) {
        // Cancelled captures are ignored without showing an error.
        if (listener == null) return;
        if (result.getResultCode() == Activity.RESULT_OK) {
            if ( externalFile == null ) {
                listener.errorOnAttachment(R.string.error_loading_image_file);
                return;
            }
            try {
                // The file name is the generated capture name, not a name the user chose.
                listener.addAttachment(
                        new FileInputStream(externalFile),
                        "image/jpeg",
                        externalFile.getName());

            } catch (FileNotFoundException | NullPointerException e) {
                listener.errorOnAttachment(R.string.error_importing_the_attachment);
            }
        }
    }
}
