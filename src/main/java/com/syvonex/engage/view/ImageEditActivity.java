package com.syvonex.engage.view;

import android.content.Context;
import android.content.Intent;

import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.view.widget.attachments.AttachmentEditActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

/**
 * Shows one image attachment (filename = its UUID) through AttachmentEditActivity; when enabled
 * the user may remove it, which comes back in the "removed" extra that the attachment fragment
 * matches by UUID. The owner is not known here, so the attachment's own UUID stands in for it.
 */
public class ImageEditActivity extends AttachmentEditActivity {

    public static Intent createIntent(Context context, String filename, int position, boolean enabled) {
        // filename must be a UUID string, or fromString throws IllegalArgumentException.
        UUID id = UUID.fromString(filename);
        ArrayList<Attachment> image = new ArrayList<>(Collections.singletonList(
                new Attachment(id, id, "image/*", 0, Attachment.Status.ReadyForDownload)));
        // The list holds one image, so it opens at index 0. setClass keeps the base activity's
        // extras but starts this class.
        return AttachmentEditActivity.createIntent(context, image, 0, enabled).setClass(context, ImageEditActivity.class);
    }
}
