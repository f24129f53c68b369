package com.syvonex.engage.view.widget.attachments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;

import com.syvonex.engage.R;
import com.syvonex.engage.utils.SnackbarHelper;

/**
 * Display the PDF attachment.
 *
 * It is in the PDFViewer class that we are responsible for creating the Uri for this file.
 * To do that we use the fileprovider ContentProvider.
 */
class PDFViewer implements AttachmentViewer {

    /**
     * This authority must match the FileProvider declared in the manifest, or getUriForFile
     * throws.
     */
    private static final String EFFECTIVE_FILEPROVIDER = "com.syvonex.engage.android.fileprovider";

    public PDFViewer () {}

    @Override
    public void onClick(Context context,
                        ActivityResultLauncher<Intent> launcher,
                        View rootView,
                        String filename,
                        int position,
                        boolean enabled)
    {
        // A null or empty name cannot be turned into a file path, so this shows an error instead.
        if (filename == null || filename.isEmpty()) {
            SnackbarHelper.showSnackbar(
                    rootView,
                    context.getString(R.string.error_loading_attachment_from_file));
            return;
        }


        // The file is in app-private storage, so another app can only reach it through a content
        // URI.
        Uri fileUri = FileProvider.getUriForFile(context, EFFECTIVE_FILEPROVIDER, context.getFileStreamPath(filename));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, "application/pdf");

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Tell the application which is opening the pdf that it has file access rights.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // Launched through the fragment's launcher, so the fragment receives the result.
            launcher.launch(intent);
        } catch (ActivityNotFoundException e) {
            SnackbarHelper.showSnackbar(
                    rootView,
                    context.getString(R.string.no_application_available_to_view_pdf));
        }

    } /// End of onClick()


    /**
     * The thumbnail is the PDF icon on a transparent background.
     */
    @Override
    public void setThumbnail(Context ctx, ImageView imageView, String filename) {
        imageView.setColorFilter(null);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setImageResource(R.drawable.ic_attach_pdf);
    }

} /// End of public class PDFViewer
