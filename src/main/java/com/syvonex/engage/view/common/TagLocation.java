/*
 * Location tag widget that shows either the spinner inherited from TagSingleSelect or a free-text
 * field in the same row, switching between them on each setTags call and reporting edits through
 * the inherited value listener. setEnabled keeps both inputs enabled or disabled together.
 */
package com.syvonex.engage.view.common;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.syvonex.engage.R;
import com.syvonex.engage.model.Tag;

import java.util.ArrayList;
import java.util.UUID;

public class TagLocation extends TagSingleSelect {
    private EditText mEditText;
    private TextWatcher mTextWatcher;


    public TagLocation(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.tag_location);
        // Index 2 follows the label and spinner, which the superclass constructor takes as
        // children 0 and 1 of the tag_location layout.
        mEditText = (EditText) getChildAt(2);
    }

    public void setTags(ArrayList<Tag> tags, String name, boolean enabled, boolean fixText) {
        // Free text is used when forced or when there are no tags to pick from; the listener of an
        // earlier call is removed before the text is set, so only the new one reports.
        if (fixText || tags.size() == 0) {
            mSpinner.setVisibility(GONE);
            mEditText.setVisibility(VISIBLE);
            mEditText.setBackgroundResource(R.drawable.widget_background);
            mEditText.removeTextChangedListener(mTextWatcher);
            mEditText.setText(name);
            // The listener is added after setText, so putting the initial name in the field
            // reports no change; each later edit reports the whole text with this widget's id.
            mEditText.addTextChangedListener(mTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mValueChangedListener.onValueChanged(((TagLocation) mEditText.getParent()).getId(), s.toString());
                }
            });
        } else {
            mEditText.setVisibility(GONE);
            mSpinner.setVisibility(VISIBLE);
            Tag tag = findTag(tags, name);
            // A non-empty name that matches no tag is added at index 0 of the caller's list under
            // a fresh random UUID, so it can be shown and selected.
            if (tag == null && (name != null && !name.isEmpty())) {
                tag = new Tag(UUID.randomUUID().toString(), name);
                tags.add(0, tag);
            }
            setSpinnerAdapter(tags, tag);
        }
        setEnabled(enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mEditText.setEnabled(enabled);
    }
}
