/*
 * Wraps AttachmentWidgetFragment in a labelled, collapsible view that edits a copy of a document's
 * attachment list. The constructor keeps the caller's list as original and copies it into working.
 * initialize must then be called to inflate the layout and attach the fragment, which reports
 * additions and removals through the Listener methods. Those callbacks change only working, mark
 * the widget changed and refresh the count badge. saveAttachments then deletes the files of
 * dropped attachments and copies working back into the caller's list.
 */
package com.syvonex.engage.view.widget.attachments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syvonex.engage.R;
import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.utils.FileHelper;
import com.syvonex.engage.utils.PermissionsHelper;
import com.syvonex.engage.utils.SnackbarHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * This is the legacy AttachmentWidget, wrapping the AttachmentWidgetFragment.
 */
public class AttachmentLegacyWidget extends LinearLayout implements AttachmentWidgetFragment.Listener {

    private final List<Attachment> original;
    private final List<Attachment> working;
    private final UUID docID;
    private boolean changed = false;
    private AttachmentWidgetFragment attFrag;
    private Button paperclip;
    private boolean firstAnimation =true;

    public AttachmentLegacyWidget(Context context, UUID docID, List<Attachment> attachments) {
        super(context);
        setOrientation(VERTICAL);
        attFrag = null;
        this.docID = docID;
        // The caller's list is kept by reference because saveAttachments rewrites it in place, so
        // the caller sees the saved state.
        original = attachments;
        working = new ArrayList<>(attachments);
    }

    public void initialize(Context context, LinearLayout layout, boolean allowAdditions) {


        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressWarnings("ConstantConditions")
        View contentView = inflater.inflate(R.layout.widget_attachment, this, true);

        ((TextView)this.findViewById(R.id.label)).setText(context.getString(R.string.attachments));

        // Create AttachmentFragment;
        AppCompatActivity activity = (AppCompatActivity) context;
        FrameLayout frameLayout = findViewById(R.id.frame_layout);
        // A generated id keeps the frame, and the fragment tag built from it, distinct when
        // several widgets share one activity.
        frameLayout.setId(View.generateViewId());
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        attFrag = new AttachmentWidgetFragment();
        fragmentTransaction.add(frameLayout.getId(), attFrag, "Legacy-"+frameLayout.getId());
        fragmentTransaction.commit();
        // The fragment gets this widget as its listener and the working list, not the original.
        attFrag.initialize(this, docID, working, true);
        attFrag.setEnabled(allowAdditions);

        layout.addView(contentView);
        updateNumber();

        paperclip = findViewById(R.id.paperclip_icon);

        paperclip.setOnClickListener(v -> {
            RotateAnimation rotateAnimation;

            // Taps alternate between turning the paperclip from 0 to 90 degrees and back about its
            // centre over 700 ms, and fillAfter holds the end angle.
            if(firstAnimation) {
                rotateAnimation = new RotateAnimation(0, 90,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f);
            } else {
                rotateAnimation = new RotateAnimation(90, 0,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f);
            }
            firstAnimation = !firstAnimation;

            rotateAnimation.setDuration(700);
            rotateAnimation.setRepeatCount(0);
            rotateAnimation.setFillAfter(true);
            paperclip.setAnimation(rotateAnimation);
            paperclip.startAnimation(rotateAnimation);

            attFrag.togglePickersVisibility();
        });

        // Without additions the paperclip is hidden, and the divider is shown only when there is
        // also nothing to list.
        if(!allowAdditions) {
            if(working.isEmpty()) {
                findViewById(R.id.horizontal_divider).setVisibility(View.VISIBLE);
            }
            paperclip.setVisibility(View.GONE);
        }
    }

    private void updateNumber() {
        TextView tv = findViewById(R.id.attachment_widget_number);
        if (tv != null) {
            if(working.size()  > 0) {
                tv.setText(String.valueOf(working.size()));
                tv.setVisibility(View.VISIBLE);
            } else{
                tv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void removeAttachment(Attachment att) {
        for (Iterator<Attachment> it = working.iterator(); it.hasNext(); ) {
            Attachment thisAtt = it.next();
            // Matching is by UUID and stops at the first hit, and changed is set only when
            // something was actually removed.
            if (thisAtt.getUUID().equals(att.getUUID())) {
                changed = true;
                it.remove();
                break;
            }
        }
        updateNumber();
        resetAnimation();
    }

    @Override
    public void addAttachment(Attachment att) {
        working.add(att);
        changed = true;
        updateNumber();
        resetAnimation();
    }

    /**
     * Clearing drops the held end angle, and resetting the flag makes the next tap rotate open
     * from 0 again.
     */
    private void resetAnimation() {
        paperclip.clearAnimation();
        firstAnimation = true;

    }

    public void saveAttachments() {
        // Clear anything removed
        for (int i = 0; i < original.size(); ) {
            // The index advances only when nothing is removed, because a removal moves the next
            // item into slot i. For example, with original [a, b, c] and working [a, c], i goes
            // from 0 to 1, b's file is deleted, and c shifts to slot 1 and is then kept.
            if (!working.contains(original.get(i))) {
                // No longer in the working list, delete its file
                FileHelper.deleteFile(getContext(), original.get(i).generatePath());
                original.remove(i);
            } else {
                i++;
            }
        }

        // Update the original list
        original.clear();
        original.addAll(working);
    }

    public boolean isChanged() {return changed;}

    /**
     * Fetches an InputStream and copies the resource into local storage.
     * @param shared Incoming resources.
     */
    public void addFromExternalShare(List<Uri> shared) {
        Context ctx = getContext();
        // Nothing happens when storage access is denied, or when there is no list or no context.
        if (shared != null && ctx != null && !PermissionsHelper.noAccessToExternalStorage(ctx)) {
            try {
                for (Uri uri : shared) {
                    processUri(ctx, uri);
                }
            } catch (FileNotFoundException | NullPointerException bad) {
                SnackbarHelper.showSnackbar(getRootView(), ctx.getString(R.string.error_importing_the_attachment));
            }
        }
    }
    private void processUri(Context ctx, Uri uri) throws FileNotFoundException {
        ContentResolver cr = ctx.getContentResolver();
        String name = "";
        Cursor cursor = cr.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // A provider without a DISPLAY_NAME column leaves name as the empty string.
                if (nameColumn > -1) {
                    name = cursor.getString(nameColumn);
                }

            }
            cursor.close();
        }
        // Before initialize has created the fragment, the content is copied to a private file
        // named by a fresh UUID and added to working as awaiting upload, but only when copyStream
        // reports success.
        if (attFrag == null) {
            final UUID attUUID = UUID.randomUUID();
            final File file = ctx.getFileStreamPath(attUUID.toString());
            if (FileHelper.copyStream(cr.openInputStream(uri), new FileOutputStream(file))) {
                Attachment att = new Attachment(
                                attUUID, docID, cr.getType(uri), name, file.length(),
                                Attachment.Status.AwaitingUpload);
                working.add(att);
            }
        } else {
            // Otherwise the stream, the resolver's type and the display name go to the fragment; a
            // FileNotFoundException from openInputStream propagates to the loop in
            // addFromExternalShare.
            attFrag.addAttachment(cr.openInputStream(uri), cr.getType(uri), name);
        }
    }

}
