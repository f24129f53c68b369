/*
 * RecyclerView adapter base that adds data and media refresh, text filtering and cleanup hooks,
 * plus a click listener given the row position and record id.
 */
package com.syvonex.engage.view;

import androidx.recyclerview.widget.RecyclerView;

import java.util.UUID;

public abstract class EsListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>{

    public abstract void refreshData();

    public abstract void refreshMedia(UUID id);

    public abstract void setFilter(String f);

    public abstract void cleanup();

    public interface OnListItemClickedListener {
        void onListItemClicked(int position, String recId);
    }
}
