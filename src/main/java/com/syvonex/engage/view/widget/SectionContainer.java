package com.syvonex.engage.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvonex.engage.R;
import com.syvonex.engage.core.forms.elements.Section;
import com.heapanalytics.android.internal.HeapInternal;

/**
 * Section represents a section of a form. A form consists of a root section and any
 * number of nested sections, with each section may have a heading. SectionContainer shows
 * the heading at the top and adds child views to its body.
 */
public class SectionContainer extends LinearLayout implements Container {

    LinearLayout body;

    /**
     * depth 0 uses the larger first-level heading layout; every deeper level uses the second-level
     * one.
     */
    public SectionContainer(Context context, Section section, int depth) {
        super(context);

        setOrientation(VERTICAL);

        int layout = (depth == 0 ? R.layout.widget_container_with_heading_1 : R.layout.widget_container_with_heading_2);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View container = inflater.inflate(layout, this, true);
        View header = container.findViewById(R.id.header);
        body = container.findViewById(R.id.body);

        // hide the header when the section has no label.
        if (section.label == null || section.label.isEmpty()) {
            header.setVisibility(GONE);
        }
        else {
            final TextView label = container.findViewById(R.id.text);
            HeapInternal.suppress_android_widget_TextView_setText(label, section.label);
        }
    }

    /**
     * Children go into the body, under the heading. Only this overload is redirected; other
     * addView overloads still add to the outer layout.
     */
    @Override
    public void addView(View child, int index) {

        body.addView(child, index);
    }

}
