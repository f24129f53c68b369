/*
 * Labelled single-choice spinner of Tag items whose default entry is set by XML attributes. The
 * constructor reads label, required and style, inflates the layout into this view and hooks the
 * spinner so each selected Tag is passed to the ValueChangedListener with this widget's id.
 * Callers set the listener, then pass tags with a UUID to setTags, which finds the matching tag,
 * applies the enabled state and builds an adapter in the style's form. Subclasses use the
 * protected constructor with their own layout and call setSpinnerAdapter directly.
 */
package com.syvonex.engage.view.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.syvonex.engage.R;
import com.syvonex.engage.model.Constants;
import com.syvonex.engage.model.Tag;
import com.syvonex.engage.utils.StringHelper;

import java.util.ArrayList;
import java.util.UUID;

public class TagSingleSelect extends LinearLayout {
    private final TextView mLabel;
    protected final Spinner mSpinner;
    protected ValueChangedListener mValueChangedListener;
    private final String label;
    private final String style;
    private final boolean required;

    /**
     * Linear scan that keeps the last tag whose UUID equals the given one, so with duplicates the
     * later entry wins; returns null when none match or the list is empty.
     */
    public static Tag findTag(ArrayList<Tag> tags, UUID uuid) {
        Tag tag = null;
        for (Tag t : tags) {
            if (t.getUUID().equals(uuid)) {
                tag = t;
            }
        }
        return tag;
    }
    /**
     * Same scan matched on description; the last equal entry is returned, or null if none.
     */
    public static Tag findTag(ArrayList<Tag> tags, String desc) {
        Tag tag = null;
        for (Tag t : tags) {
            if (t.getDesc().equals(desc)) {
                tag = t;
            }
        }
        return tag;
    }
    public TagSingleSelect(Context context, AttributeSet attrs) {
        this(context, attrs, R.layout.tag_single_select);
    }

    protected TagSingleSelect(Context context, AttributeSet attrs, int layoutID) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TagSingleSelect, 0, 0);

        String required = a.getString(R.styleable.TagSingleSelect_required);
        String style = a.getString(R.styleable.TagSingleSelect_style);
        label = a.getString(R.styleable.TagSingleSelect_label);
        a.recycle();

        // Any style other than none or blank, including the default first, selects the first tag
        // when no tag is given.
        this.style = (style == null) ? "first" : style;
        // Only the text true, in any case, makes the field required; missing or other values leave
        // it optional.
        this.required = required != null && required.equalsIgnoreCase("true");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutID, this, true);

        // The layout must put the label and spinner as its first two children, in that order.
        mLabel = (TextView) getChildAt(0);
        mSpinner = (Spinner) getChildAt(1);
        mSpinner.setBackgroundResource(R.drawable.shape_selector_detail_aux);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Tag tag = (Tag) parent.getItemAtPosition(position);
                // The spinner's parent is this widget, so the id sent is this view's id.
                mValueChangedListener.onValueChanged(((TagSingleSelect) parent.getParent()).getId(), tag);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void setValueChangedListener(ValueChangedListener listener) {
        this.mValueChangedListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The label colour is set only on enabling; disabling changes just the label text and the
        // spinner state.
        if (enabled) {
            mLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.text_label));
        }
        mLabel.setText(StringHelper.formatLabel(label, required, enabled));
        mSpinner.setEnabled(enabled);
    }

    public void setTags(ArrayList<Tag> tags, UUID uuid, boolean enabled) {
        Tag tag = findTag(tags, uuid);
        setTags(tags, tag, enabled);
    }

    private void setTags(ArrayList<Tag> tags, Tag tag, boolean enabled) {
        // An empty list hides the whole widget and leaves the enabled state and adapter unchanged.
        if (tags.size() == 0) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            setEnabled(enabled);
            setSpinnerAdapter(tags, tag);
        }
    }

    protected void setSpinnerAdapter(ArrayList<Tag> tags, Tag tag) {
        if (style.equalsIgnoreCase("none")) {
            setAdapterDefaultToNone(tags, tag);
        } else if (style.equalsIgnoreCase("blank")) {
            setAdapterDefaultToBlank(tags, tag);
        } else {
            setAdapterDefaultToFirst(tags, tag);
        }
    }

    private void setAdapterDefaultToFirst(ArrayList<Tag> tags, Tag tag) {
        ArrayAdapter<Tag> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, tags);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        // A given tag is selected by its position in the list; with none, the first entry is
        // selected.
        if (tag != null) {
            mSpinner.setSelection(adapter.getPosition(tag));
        } else {
            mSpinner.setSelection(0);
        }
    }

    /**
     * Adds a prompt tag to a copy of the caller's list, so calling this twice still adds one.
     */
    private void setAdapterDefaultToNone(ArrayList<Tag> tags, Tag tag) {
        // Add hidden item at end of list to act as prompt
        tags = new ArrayList<>(tags);
        tags.add(new Tag(Constants.DEFAULT_UUID.toString(), ""));
        ArrayAdapter<Tag> adapter = new ArrayAdapter<Tag>(getContext(), android.R.layout.simple_spinner_dropdown_item, tags) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = view.findViewById(android.R.id.text1);
                // getCount is one less than the list size, so this matches only the prompt at the
                // last index, which is drawn empty.
                if ((tv != null) && (position == getCount())) {
                    tv.setText("");
                    tv.setHint("");
                }
                return view;
            }

            @Override
            public int getCount() {
                // Hiding the last item keeps the prompt out of the dropdown while it can still be
                // selected; with three tags the list has four items and the count is three.
                return super.getCount() - 1;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        if (tag != null) {
            mSpinner.setSelection(adapter.getPosition(tag));
        } else {
            // With no tag, selecting index getCount(), 3 for three tags, shows the blank prompt.
            mSpinner.setSelection(adapter.getCount());
        }
    }

    private void setAdapterDefaultToBlank(ArrayList<Tag> tags, Tag tag) {
        // The blank tag goes at position 0 of a copy of the caller's list, so with no tag given it
        // becomes the default selection, and a second call adds no second blank.
        tags = new ArrayList<>(tags);
        tags.add(0, new Tag(Constants.DEFAULT_UUID.toString(), ""));
        setAdapterDefaultToFirst(tags, tag);
    }
}
