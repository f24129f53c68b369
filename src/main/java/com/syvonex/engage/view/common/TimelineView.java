/*
 * Timeline section that inflates its list layout and feeds sign-off events into the RecyclerView
 * through a TimelineAdapter.
 */
package com.syvonex.engage.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonex.engage.R;
import com.syvonex.engage.model.v2.SignoffValue;

import java.util.List;

public class TimelineView extends LinearLayout {

    RecyclerView recyclerView;
    LinearLayout section;

    public TimelineView(Context context) {
        this(context, null, R.layout.timeline_list_view);
    }
    public TimelineView(Context context, AttributeSet attrs) {
        this(context, attrs, R.layout.timeline_list_view);
    }
    /**
     * Both public constructors pass the timeline_list_view layout here; it is inflated into this
     * view and must contain the recycler_view list.
     */
    private TimelineView(Context context, AttributeSet attrs, int layoutID) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutID, this, true);
        recyclerView = view.findViewById(R.id.recycler_view);
    }

    public void setEvents(List<SignoffValue> events) {
        // A null or empty list is ignored and leaves any earlier adapter in place; each other call
        // installs a new adapter over the given list.
        if (events != null) {
            if (events.size() != 0) {
                TimelineAdapter adapter = new TimelineAdapter(events);
                recyclerView.setAdapter(adapter);
            }
        }
    }

}
