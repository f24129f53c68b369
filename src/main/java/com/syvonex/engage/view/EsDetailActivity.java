/*
 * Base for detail screens. It fills tag pickers by view id, registers itself as their change
 * listener, and checks stored tag ids against the tag lists on offer.
 */
package com.syvonex.engage.view;

import com.syvonex.engage.model.Constants;
import com.syvonex.engage.model.Tag;
import com.syvonex.engage.view.common.TagLocation;
import com.syvonex.engage.view.common.TagSingleSelect;
import com.syvonex.engage.view.common.ValueChangedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class EsDetailActivity extends EsActivity
        implements ValueChangedListener {

    protected void setTagOptions(int id, ArrayList<Tag> tags, UUID value, boolean canEdit) {
        TagSingleSelect container = findViewById(id);
        container.setValueChangedListener(this);
        container.setTags(tags, value, canEdit);
    }

    protected void setTagLocation(int id, ArrayList<Tag> tags, String value, boolean canEdit, boolean anyNodes) {
        TagLocation container = findViewById(id);
        container.setValueChangedListener(this);
        container.setTags(tags, value, canEdit, anyNodes);
    }

    protected boolean verifyTag(final ArrayList<Tag> tags, final UUID id) {
        boolean res = true;
        // Passes when the id is the default UUID or the tag list is empty, so an unset value or a
        // screen without tags never fails. The id must not be null.
        if (!id.equals(Constants.DEFAULT_UUID)) {
            if (tags.size() > 0) {
                res = TagSingleSelect.findTag(tags, id) != null;
            }
        }
        return res;
    }

    protected boolean verifyTag(final ArrayList<Tag> tags, final List<String> ids) {
        boolean good = true;
        for (String id : ids) {
            // Null or empty entries are skipped, and a malformed UUID string counts as not found.
            // The loop stops at the first miss, and an empty ids list passes. Unlike the single-id
            // version, an empty tag list gets no shortcut here.
            if (id != null && !id.isEmpty()) {
                try {
                    good = TagSingleSelect.findTag(tags, UUID.fromString(id)) != null;
                } catch (Exception e) {
                    good = false;
                }
                if (!good) {
                    break;
                }
            }
        }
        return good;
    }
}
