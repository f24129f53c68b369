/*
 * Opens a system picker for one or more images, using the launcher and listener it inherits from
 * FilePicker.
 */
package com.syvonex.engage.view.widget.attachments;

import android.content.Context;
import android.content.Intent;

import com.syvonex.engage.R;

/**
 * Picks one or more existing images.
 */
class GalleryPicker extends FilePicker {

    public GalleryPicker(Context context, AttachmentContainer receiver) {
        super(context, receiver);
    }

    @Override
    public void startActivity(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        // If no installed app handles the request, the listener gets an error and nothing is
        // launched.
        if (intent.resolveActivity(ctx.getPackageManager()) == null) {
            listener.errorOnAttachment(R.string.ui_no_gallery_available);
            return;
        }
        if ( launcher != null ) launcher.launch(intent);
    }
}
