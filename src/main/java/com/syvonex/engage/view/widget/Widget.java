/*
 * Base for form field views: it holds the field, the shared data map and a notifier, inflates a
 * subclass's layout, and fills its optional hint, label and attachment parts. Attachment entries
 * are kept in attMap, the slice of the data whose keys begin with the field's attachment binding.
 * An AttachmentWidgetFragment hosted in the layout shows them and calls back addAttachment and
 * removeAttachment, which edit attMap, notify observers and refresh the counter badge. A paperclip
 * button rotates and toggles the pickers on each click.
 */
package com.syvonex.engage.view.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.syvonex.engage.R;
import com.syvonex.engage.core.forms.elements.Field;
import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.utils.StringHelper;
import com.syvonex.engage.view.EsActivity;
import com.syvonex.engage.view.widget.attachments.AttachmentNewWidget;
import com.syvonex.engage.view.widget.attachments.AttachmentWidgetFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

public abstract class Widget extends LinearLayout implements AttachmentWidgetFragment.Listener {

    protected DataNotifier notifier;
    protected Field field;
    /**
     * Null unless the field has attachments and a non-empty attachment binding; addAttachment and
     * removeAttachment return early while it is null. It is a view over a copy of values, so edits
     * here do not reach values itself.
     */
    private SortedMap<String, Object> attMap;

    /**
     * True when the next paperclip click rotates from 0 to 90 degrees, false when it rotates back.
     */
    private boolean firstAnimation = true;
    private Button paperclip;
    private final AttachmentWidgetFragment attFrag = new AttachmentWidgetFragment();
    protected Map<String, Object> values;

    public Widget(Context context, DataNotifier notifier, Field field, Map<String, Object> values) {
        super(context);

        this.notifier = notifier;
        this.field = field;
        this.values = values;
        this.setOrientation(VERTICAL);
    }

    /**
     * Subclasses call this with their layout id; the hint and label steps look up their views in
     * that layout and skip any the layout lacks.
     */
    public View initialize(Context context, int layoutID) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View widgetView = inflater.inflate(layoutID, this, true);

        setupHint();
        setupLabel();
        setupAttachments();

        return widgetView;
    }

    private void setupHint() {
        TextView hintView = findViewById(R.id.hint);
        if (hintView == null)
            return;

        String hint = this.field.getHint();
        int visibility = View.GONE;

        // The hint shows only for editable fields with non-empty hint text and is hidden
        // otherwise.
        if (!this.field.getReadonly()) {
            if (!hint.isEmpty()) {
                hintView.setText(hint);
                visibility = View.VISIBLE;
            }
        }

        hintView.setVisibility(visibility);
    }

    private void setupLabel() {
        TextView labelView = findViewById(R.id.label);
        if (labelView == null) return;
        labelView.setText(StringHelper.formatLabel(this.field.getLabel(), this.field.getRequired(), !this.field.getReadonly()));
    }

    private void setupAttachments() {
        if (!this.field.hasAttachments()) return;

        List<Attachment> attachments = new ArrayList<>();
        // The document id is the first element of the list stored under _id.
        UUID docId = UUID.fromString((String) getValueFromList(values, "_id"));
        String bind = this.field.getAttachmentBinding();
        if (!bind.isEmpty()) {
            // This keeps the keys from bind up to bind followed by the highest char, which takes
            // in bind itself and keys starting with it, such as photos.1 and photos.2 for bind
            // photos.
            attMap = new TreeMap<>(values).subMap(bind, bind + Character.MAX_VALUE);
            if (!attMap.isEmpty()) {
                attachments = Attachment.getAsList(docId, attMap, Attachment.Status.ReadyForDownload);
            }
        }
        try {
            FrameLayout frameLayout = findViewById(R.id.frame_layout);
            // A fresh id keeps each fragment container distinct when several widgets inflate the
            // same layout with the same frame id.
            frameLayout.setId(View.generateViewId());
            FragmentTransaction trans = ((EsActivity) getContext()).getSupportFragmentManager().beginTransaction();
            trans.add(frameLayout.getId(), attFrag, this.field.getBinding());
            trans.commit();
            //Adds the initialized attachments to the fragment.
            this.attFrag.initialize(this, docId, attachments);
            this.attFrag.setEnabled(!this.field.getReadonly());
        } catch (Exception e) {
            Log.d("Error", "Can't display attachments for field: " + this.field.getBinding() + ", Exception: " + e.toString());
        }
        setupPaperclip();
        updateNumber();
    }

    /**
     * Read-only fields always pass; a required field needs a non-null first element in the list
     * under its binding.
     */
    public boolean isValid(Map<String, Object> data) {
        if (this.field.getReadonly())
            return true;

        return !this.field.getRequired() || getValueFromList(data, this.field.getBinding()) != null;
    }

    protected Object getValueFromList(Map<String, Object> data, String searchKey) {
        return getValueFromList(data, searchKey, 0);
    }

    /**
     * Returns the element at index only when the stored value is a List longer than index; a
     * missing key, a non-list value or a short list gives null. Example: _id holding [abc] gives
     * abc at index 0 and null at index 1.
     */
    protected Object getValueFromList(Map<String, Object> data, String searchKey, int index) {
        Object obj = data.get(searchKey);
        if (obj instanceof List) {
            List<?> list = (List) obj;
            if (list.size() > index) {
                return list.get(index);
            }
        }
        return null;
    }

    /**
     * Splits each attMap key on dots and returns one past the largest numeric last part, skipping
     * keys without a dot. Example: photos.1 and photos.3 give 4, and an empty map gives 1.
     */
    private int getNextKeyId() {
        int max = 0;

        for (Map.Entry<String, Object> entry : attMap.entrySet()) {
            String[] keyParts = entry.getKey().split("\\.");

            if (keyParts.length > 1) {
                max = Math.max(max, Integer.parseInt(keyParts[keyParts.length - 1]));
            }
        }

        return max + 1;
    }

    @Override
    public void addAttachment(Attachment attachment) {
        if (attMap == null) {
            return;
        }
        String bind = this.field.getAttachmentBinding() + "." + getNextKeyId();
        // The stored list holds the UUID text, MIME type, size and file name in that order;
        // removeAttachment relies on the UUID coming first.
        attMap.put(bind, new ArrayList<>(Arrays.asList(attachment.getUUID().toString(), attachment.getMimeType(), attachment.getFileSize(), attachment.getFilename())));
        // Observers are told first of the key alone, then of the key with an attachment marker and
        // the same four fields.
        this.notifier.onDataValueChanged(bind);
        this.notifier.onDataValueChanged(bind, "~#attachment", attachment.getUUID().toString(), attachment.getMimeType(), attachment.getFileSize(), attachment.getFilename());
        updateNumber();
        resetAnimation();
    }

    @Override
    public void removeAttachment(Attachment attachment) {
        if (attMap == null) {
            return;
        }

        // Only the first entry whose first element parses to the attachment's UUID is removed, and
        // its key is announced before removal. Entries that are not lists or hold no valid UUID
        // are skipped by the caught exceptions.
        Iterator<Map.Entry<String, Object>> it = attMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> el = it.next();
            try {
                if (UUID.fromString((String) ((List) el.getValue()).get(0)).equals(attachment.getUUID())) {
                    this.notifier.onDataValueChanged(el.getKey());
                    it.remove();
                    break;
                }
            } catch (ClassCastException | NullPointerException | IndexOutOfBoundsException | IllegalArgumentException ignored) {
            }
        }
        updateNumber();
        resetAnimation();
    }

    /**
     * Clearing the held rotation returns the paperclip to 0, so the next click rotates to 90
     * again.
     */
    public void resetAnimation() {
        paperclip.clearAnimation();
        firstAnimation = true;
    }

    private void updateNumber() {
        TextView numberTextView = findViewById(R.id.attachment_widget_number);
        // The badge shows the number of attachment entries and is hidden when there are none or
        // attMap is null.
        if (numberTextView != null && attMap != null && attMap.size() > 0) {
            numberTextView.setText(String.valueOf(attMap.size()));
            numberTextView.setVisibility(View.VISIBLE);
        } else if (numberTextView != null) {
            numberTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Each click alternates between rotating to 90 and back, holds the end angle through
     * setFillAfter, and toggles the fragment's pickers.
     */
    public void initAnimation(AttachmentWidgetFragment attachmentFragment) {
        paperclip = findViewById(R.id.paperclip_icon);
        if (paperclip != null) {
            paperclip.setOnClickListener(view -> {

                RotateAnimation rotate;
                if (firstAnimation) {
                    rotate = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                } else {
                    rotate = new RotateAnimation(90, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                }
                firstAnimation = !firstAnimation;

                rotate.setDuration(700);
                rotate.setRepeatCount(0);
                rotate.setFillAfter(true);
                this.paperclip.setAnimation(rotate);
                this.paperclip.startAnimation(rotate);
                attachmentFragment.togglePickersVisibility();
            });

        }
    }
    /**
     * Same click behavior as the fragment overload, but toggles the given AttachmentNewWidget's
     * pickers.
     */
    public void initAnimation(AttachmentNewWidget attachmentNewWidget) {
        paperclip = findViewById(R.id.paperclip_icon);
        if (paperclip != null) {
            paperclip.setOnClickListener(view -> {

                RotateAnimation rotate;
                if (firstAnimation) {
                    rotate = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                } else {
                    rotate = new RotateAnimation(90, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                }
                firstAnimation = !firstAnimation;

                rotate.setDuration(700);
                rotate.setRepeatCount(0);
                rotate.setFillAfter(true);
                this.paperclip.setAnimation(rotate);
                this.paperclip.startAnimation(rotate);
                attachmentNewWidget.togglePickersVisibility();
            });

        }
    }

    private void setupPaperclip() {
        // Only editable fields with attachments get a visible paperclip and click handling.
        if (this.field.hasAttachments() && !field.getReadonly()) {
            this.paperclip = findViewById(R.id.paperclip_icon);
            if (this.paperclip != null) {
                this.paperclip.setVisibility(View.VISIBLE);
            }
            initAnimation(this.attFrag);
        }
    }

}
