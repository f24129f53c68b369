/*
 * Handles an attachment whose type it cannot display. A click only shows a snackbar and ignores
 * the launcher, file name, position and enabled flag, and the thumbnail is a fixed unknown-type
 * icon.
 */
package com.syvonex.engage.view.widget.attachments;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;

import com.syvonex.engage.R;
import com.syvonex.engage.utils.SnackbarHelper;

/**
 * This viewer shows a snackbar saying that the attachment type cannot be displayed.
 */
class DefaultViewer implements AttachmentViewer {

    @Override
    public void onClick(Context context,
                        ActivityResultLauncher<Intent> launcher,
                        View rootView,
                        String filename,
                        int position,
                        boolean enabled
    ) {
        SnackbarHelper.showSnackbar(
                rootView, context.getString(R.string.attachment_mimetype_cannot_be_viewed));
    }

    @Override
    public void setThumbnail(Context ctx, ImageView imageView, String filename) {
        // Clearing the filter and scale type resets whatever a recycled list item view carried
        // from an earlier attachment.
        imageView.setColorFilter(null);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageResource(R.drawable.ic_attach_unknown);
    }

}
