/*
 * RecyclerView adapter that turns a list of sign-off values into timeline rows, one per value in
 * list order. Each row shows the capitalized label, the name of the person found by the value's
 * JID in the shared person repository, and the datetime, over a bar drawable chosen by the row's
 * position.
 */
package com.syvonex.engage.view.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonex.engage.R;
import com.syvonex.engage.core.usersearch.Person;
import com.syvonex.engage.core.usersearch.PersonRepositoryImpl;
import com.syvonex.engage.model.v2.SignoffValue;
import com.syvonex.engage.utils.StringHelper;

import java.util.List;

public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.ViewHolder> {

    /**
     * The caller's list is kept as given, so the row count follows its current size.
     */
    private final List<SignoffValue> events;

    TimelineAdapter(List<SignoffValue> events) {
        this.events = events;
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public TimelineAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout .timeline_list_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TimelineAdapter.ViewHolder holder, int position) {
        SignoffValue event = events.get(position);
        holder.tvEvent.setText(StringHelper.capitalize(event.getLabel()));
        Person p = PersonRepositoryImpl.getInstance().fetchByJID(event.getJid());
        // An unknown JID leaves the user text empty.
        holder.tvUser.setText( (p!=null) ? p.name : "" );
        holder.tvDatetime.setText(event.getDatetime());

        int barDrawableID;
        // Only the last row of a list longer than one gets the bottom bar; every other row gets
        // the top bar, so for three events rows 0 and 1 get top and row 2 gets bottom.
        if (events.size() == 1 || position == 0) {
            barDrawableID = R.drawable.timeline_bar_top;
        } else if (position + 1 == events.size()) {
            barDrawableID = R.drawable.timeline_bar_bottom;
        } else {
            barDrawableID = R.drawable.timeline_bar_top;
        }

        holder.itemLine.setBackgroundResource(barDrawableID);
    }

    /**
     * Holds the row's bar container and its three text views, looked up once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final FrameLayout itemLine;
        private final TextView tvEvent;
        private final TextView tvDatetime;
        private final TextView tvUser;

        ViewHolder(View itemView) {
            super(itemView);
            itemLine = itemView.findViewById(R.id.item_line);
            tvEvent = itemView.findViewById(R.id.event);
            tvDatetime = itemView.findViewById(R.id.date);
            tvUser = itemView.findViewById(R.id.user);
        }
    }
}
