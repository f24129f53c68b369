/*
 * Asks another app for one or more PDF files; FilePicker handles the returned URIs.
 */
package com.syvonex.engage.view.widget.attachments;

import android.content.Context;
import android.content.Intent;

import com.syvonex.engage.R;

class PDFPicker extends FilePicker {

    public PDFPicker(Context context, AttachmentContainer receiver) {
        super(context, receiver);
    }

    @Override
    public void startActivity(Context ctx) {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        // With multiple selection, the chosen files come back in ClipData, which FilePicker reads
        // item by item.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        /*
         * Verify that the intent will resolve to an activity
         */
        if (intent.resolveActivity(ctx.getPackageManager()) == null) {
            listener.errorOnAttachment(R.string.no_pdf_file_selection_available);
            return;
        }

        // Without a launcher, which happens on a disabled widget, nothing starts and no error is
        // shown.
        if ( launcher != null ) launcher.launch(intent);
    }

} /// End of public class PDFPicker
