package com.syvonex.engage.view.widget.attachments;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;

/**
 * Shows attachments of one kind of mime type: a thumbnail in the list, the attachment on a tap.
 */
public interface AttachmentViewer {

    /**
     * position is the attachment's index in the list. The launcher receives results such as a
     * removal when enabled is true.
     */
    void onClick(Context context, ActivityResultLauncher<Intent> launcher, View rootView, String filename, int position, boolean enabled);

    void setThumbnail(Context ctx, ImageView imageView, String filename);
}
