package com.syvonex.engage.view.widget.attachments;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.syvonex.engage.R;
import com.syvonex.engage.platform.BasicAuthorization;
import com.syvonex.engage.view.ImageEditActivity;

import java.io.File;

/**
 * This viewer displays a thumbnail of the image attachment.
 *
 * The thumbnail is either:
 * - Loaded locally from the attachment file if it has already been downloaded, or
 * - Downloaded from the server if it is not local.
 */
class ImageViewer implements AttachmentViewer {

    /**
     * Thumbnails that are not stored locally are fetched from hostname + "/" + filename.
     */
    private final String hostname;
    private LazyHeaders auth;

    ImageViewer(String hostname, String JID, String token) {
        this.hostname = hostname;
        this.auth = null;
        // A null or empty token leaves auth null, and then remote thumbnails are never loaded.
        if (token != null && token.length() > 0) {
            this.auth = new LazyHeaders.Builder()
                    .addHeader("Authorization", new BasicAuthorization(JID, token))
                    .build();
        }
    }

    /*
     * Launch the ImageEditActivity to display the image information and attachment.
     */
    @Override
    public void onClick(Context context,
                        ActivityResultLauncher<Intent> launcher,
                        View rootView,
                        String filename,
                        int position,
                        boolean enabled)
    {
        launcher.launch(ImageEditActivity.createIntent(context, filename, position, enabled));
    }


    @Override
    public void setThumbnail(Context ctx, ImageView imageView, String filename) {

        //
        // If the filesize is > 8k then we assume it is downloaded and load it locally.
        // The threshold is just a heuristic.
        //
        File imageFile = ctx.getFileStreamPath(filename);

        // The threshold is 8 * 1024 = 8192 bytes; a smaller local file counts as not yet
        // downloaded and is fetched from the server.
        if (imageFile.exists() && imageFile.length() > 8 * 1024) {

            Glide.with(ctx)
                    .load(imageFile)
                    .placeholder(R.drawable.ic_attach_download)
                    .error(R.drawable.ic_attach_error)
                    .into(imageView);

        } else {
            //
            // Otherwise load the image from the server using a GlideUrl carrying the auth headers.
            //
            if ( auth != null ) {
                // The auth headers are sent with the request, so thumbnails need the credentials
                // available when the viewer was created.
                GlideUrl glideUrl = new GlideUrl(hostname + "/" + filename, auth);

                // When auth is null the imageView is left unchanged, so a recycled row can keep
                // the previous image.
                Glide.with(ctx)
                        .load(glideUrl)
                        .placeholder(R.drawable.ic_attach_download)
                        .error(R.drawable.ic_attach_error)
                        .into(imageView);
            }
        }
    }

} /// End of public class ImageViewer
