package com.syvonex.engage.view.widget.attachments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import com.syvonex.engage.R;

class VideoPicker extends FilePicker {

    public VideoPicker(Context context, AttachmentContainer receiver) {
        super(context, receiver);
    }

    @Override
    public void startActivity(Context ctx) {

        // if there is no camera on the device, do nothing
        boolean deviceHasCameraAbility = ctx.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        if (!deviceHasCameraAbility) {
            listener.errorOnAttachment(R.string.no_camera_available);
            return;
        }

        // Video capture uses no EXTRA_OUTPUT, so FilePicker reads the clip from the returned
        // intent's data URI.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        /*
         * Verify that the intent will resolve to an activity
         */
        if (intent.resolveActivity(ctx.getPackageManager()) == null) {
            listener.errorOnAttachment(R.string.no_video_capture_available);
            return;
        }
        // Unlike PDFPicker, launcher is not null-checked here; startActivity is only reached when
        // the widget is enabled and registered it.
        launcher.launch(intent);
    }

} /// End of public class VideoPicker
