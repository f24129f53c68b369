/*
 * Base for pickers that get files back from another activity. Subclasses build and launch the
 * intent in startActivity, while the shared onActivityResult turns each returned content URI into
 * a stream, a MIME type and a display name for the container's addAttachment.
 */
package com.syvonex.engage.view.widget.attachments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import com.syvonex.engage.R;

import java.io.FileNotFoundException;

abstract class FilePicker implements AttachmentPicker {

    /**
     * Used for the content resolver when a result arrives, separately from the ctx passed to
     * startActivity.
     */
    protected final Context context;
    protected final AttachmentContainer listener;
    protected ActivityResultLauncher<Intent> launcher = null;

    public FilePicker(Context context, AttachmentContainer receiver) {
        this.context = context;
        this.listener = receiver;
    }

    @Override
    public void setLauncher(ActivityResultLauncher<Intent> launcher) { this.launcher = launcher; }

    @Override
    abstract public void startActivity(Context ctx);

    @Override
    public void onActivityResult(ActivityResult result) {

        if (listener == null) return;
        // A cancelled picker returns silently.
        if (result.getResultCode() != Activity.RESULT_OK) return;
        Intent resultIntent = result.getData();
        if ( resultIntent == null ) return;

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) return;

        try {
            ClipData  clipData = resultIntent.getClipData();

            // Multiple selections arrive in ClipData, and each item makes its own addAttachment
            // call, so three picked files give three attachments.
            if (clipData != null) {
                // The user has selected one or multiple attachment.
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    processUri(listener, resolver, uri);
                }

            } else {
                // The user has selected only one attachment.
                Uri uri = resultIntent.getData();
                processUri(listener, resolver, uri);
            }
        } catch (FileNotFoundException | NullPointerException e) {
            listener.errorOnAttachment(R.string.error_importing_the_attachment);
        }
    }

    private void processUri(AttachmentContainer listener, ContentResolver resolver, Uri uri)
            throws FileNotFoundException {

        Cursor cursor = resolver.query(uri, null, null, null, null);
        // Stays empty when the provider returns no row or no display-name column.
        String filename = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameColumn > -1) filename = cursor.getString(nameColumn);
            }
            cursor.close();
        }
        // The resolver's MIME type is passed on as it is, even if it is null.
        listener.addAttachment(resolver.openInputStream(uri), resolver.getType(uri), filename);
    }
}
