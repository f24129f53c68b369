/*
 * Shows the attachments stored under one form binding and keeps them in step with the document.
 * The constructor takes a view of the value entries whose keys start with the binding plus a dot,
 * embeds the fragment and hands it those entries as attachments. Adding or removing then writes
 * through that view and reports the change to the notifier, and the counter by the paperclip shows
 * how many entries remain.
 */
package com.syvonex.engage.view.widget.attachments;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syvonex.engage.R;
import com.syvonex.engage.core.forms.elements.Field;
import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.view.widget.DataNotifier;
import com.syvonex.engage.view.widget.Widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Form field of type "attachments": hosts an AttachmentWidgetFragment and keeps each attachment in
 * the document under the field's binding plus ".N", e.g. "core.attachment.1".
 */
public class AttachmentWidget extends Widget {
    /**
     * A live subMap of a private TreeMap copy of the values, so puts and removes change only this
     * widget's copy; putting a key outside the range throws IllegalArgumentException.
     */
    private final SortedMap<String, Object> attMap;

    public AttachmentWidget(Context context, DataNotifier notifier, Field field, Map<String, Object> values) {
        super(context, notifier, field, values);
        initialize(context, R.layout.widget_attachment);
        String bind = field.getBinding() + ".";
        // The range from the prefix up to the prefix plus Character.MAX_VALUE takes every key that
        // starts with it, e.g. "core.attachment.12".
        attMap = new TreeMap<>(values).subMap(bind, bind + Character.MAX_VALUE);
        // Needs "_id" in values, as Widget's own attachments do.
        UUID docId = UUID.fromString((String) getValueFromList(values, "_id"));

        AttachmentWidgetFragment attFrag = new AttachmentWidgetFragment();
        FrameLayout frame = findViewById(R.id.frame_layout);
        // A fresh id keeps the containers of several attachment widgets on one form apart.
        frame.setId(View.generateViewId());
        ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                .add(frame.getId(), attFrag, field.getBinding()).commit();
        attFrag.initialize(this, docId, Attachment.getAsList(docId, attMap, Attachment.Status.ReadyForDownload));
        attFrag.setEnabled(!field.getReadonly());
        findViewById(R.id.paperclip_icon).setVisibility(field.getReadonly() ? View.GONE : View.VISIBLE);
        initAnimation(attFrag);
        updateNumber();
    }

    @Override
    public boolean isValid(Map<String, Object> data) {
        // Read-only or optional fields always pass; otherwise at least one entry must remain.
        return field.getReadonly() || !field.getRequired() || !attMap.isEmpty();
    }

    @Override
    public void addAttachment(Attachment attachment) {
        String key = field.getBinding() + "." + nextKeyId();
        // The local entry is [uuid, mime, size, name], while the notifier below gets the same
        // fields after the "~#attachment" marker.
        attMap.put(key, new ArrayList<>(Arrays.asList(attachment.getUUID().toString(), attachment.getMimeType(), attachment.getFileSize(), attachment.getFilename())));
        notifier.onDataValueChanged(key);
        notifier.onDataValueChanged(key, "~#attachment", attachment.getUUID().toString(), attachment.getMimeType(), attachment.getFileSize(), attachment.getFilename());
        updateNumber();
        resetAnimation();
    }

    @Override
    public void removeAttachment(Attachment attachment) {
        for (Iterator<Map.Entry<String, Object>> it = attMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> entry = it.next();
            // Stored values are [uuid, ...] or ["~#attachment", uuid, ...].
            if (entry.getValue() instanceof List && ((List<?>) entry.getValue()).contains(attachment.getUUID().toString())) {
                // The key is reported with no values, then dropped from the local map; only the
                // first matching entry goes.
                notifier.onDataValueChanged(entry.getKey());
                it.remove();
                break;
            }
        }
        updateNumber();
        resetAnimation();
    }

    /**
     * One more than the largest ".N" suffix in use.
     */
    private int nextKeyId() {
        int max = 0;
        // Text after the last dot is N, so keys ".1" and ".3" give 4 and an empty map gives 1; a
        // suffix that is not an integer throws NumberFormatException.
        for (String key : attMap.keySet()) {
            max = Math.max(max, Integer.parseInt(key.substring(key.lastIndexOf('.') + 1)));
        }
        return max + 1;
    }

    private void updateNumber() {
        TextView number = findViewById(R.id.attachment_widget_number);
        number.setText(String.valueOf(attMap.size()));
        // Hidden when there are no attachments.
        number.setVisibility(attMap.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
