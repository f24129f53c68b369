/*
 * Keeps the full card list given to refreshData(List) and a filtered view of it that RecyclerView
 * reads. setFilter rebuilds that view from the last search text, so new data keeps the current
 * search. Each bound row fills the card's text views, hiding empty ones, and loads the card image
 * from a local file or from the attachment host with Basic authorization headers built once in the
 * constructor. Row clicks report the position and ID of the card in the filtered view.
 */
package com.syvonex.engage.view.document;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.syvonex.engage.R;
import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.modules.document.DocumentCard;
import com.syvonex.engage.platform.BasicAuthorization;
import com.syvonex.engage.view.EngageApp;
import com.syvonex.engage.view.EsListAdapter;
import com.syvonex.engage.view.GlideApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * RecyclerView adapter for document cards (incidents, permits) on the card layout of the hazard
 * list. The fragment fetches the cards; the adapter shows those matching the search text.
 */
public class DocumentListAdapter extends EsListAdapter<DocumentListAdapter.ViewHolder> {

    private final Context ctx;
    private final OnListItemClickedListener listener;
    private final String hostname;
    /**
     * Stays null when there was no token at construction; remote images are then cleared instead
     * of loaded, and the header is not rebuilt later.
     */
    private LazyHeaders auth = null;
    private List<DocumentCard> documents = new ArrayList<>();
    /**
     * The same list object as documents while no filter is active, a new list otherwise.
     */
    private List<DocumentCard> documentsInView = documents;
    private String searchText = "";

    public DocumentListAdapter(Context context, OnListItemClickedListener listener) {
        this.ctx = context;
        this.listener = listener;
        EngageApp app = (EngageApp) context.getApplicationContext();
        hostname = app.getUserPreferences().getS3PHostName();
        String token = app.getCredProvider().getToken();
        // Without a token remote card images are not loaded.
        if (token != null && token.length() > 0)
            auth = new LazyHeaders.Builder().addHeader("Authorization", new BasicAuthorization(app.getCredProvider().getJID(), token)).build();
    }

    /**
     * The given list is kept, not copied; re-applying searchText rebuilds documentsInView against
     * it and notifies the view.
     */
    public void refreshData(List<DocumentCard> cards) {
        documents = cards;
        setFilter(searchText);
    }

    @Override
    public void refreshData() {
        // Only redraws; the filter is not re-applied, so a card whose text changed stays in or out
        // of view as before.
        notifyDataSetChanged();
    }

    @Override
    public void refreshMedia(UUID id) {
        // Walks every card, not only the filtered ones, so hidden cards are refreshed too.
        for (DocumentCard card : documents) card.refreshMedia(id);
        notifyDataSetChanged();
    }

    @Override
    public void setFilter(String s) {
        searchText = s;
        documentsInView = documents;
        // An empty string shows everything, and a null one throws NullPointerException here.
        if (!s.isEmpty()) {
            documentsInView = new ArrayList<>();
            for (DocumentCard card : documents) if (card.matchText(s)) documentsInView.add(card);
        }
        notifyDataSetChanged();
    }

    @Override
    public void cleanup() {
    }

    @Override
    public int getItemCount() {
        return documentsInView.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.hazard_list_cardview, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DocumentCard card = documentsInView.get(position);
        View v = holder.itemView;
        ((ImageView) v.findViewById(R.id.item_status_image)).setImageResource(card.getStatusImage());
        setText(v, R.id.item_title_1, card.getReference());
        setText(v, R.id.item_title_2, card.getSubtitle());
        setText(v, R.id.status_text, card.getStatus());
        setText(v, R.id.txt_card_date, card.getDate());
        setText(v, R.id.text_card_author, card.getPerson());
        setText(v, R.id.item_description, card.getBody());
        setText(v, R.id.item_module, card.getPrimaryTag());
        setText(v, R.id.item_category, card.getSecondaryTag());
        setText(v, R.id.item_reporting_group, "");
        // The count shows only from two attachments upward; a single attachment gives an empty,
        // hidden label.
        setText(v, R.id.attachment_number, card.getAttachmentNumber() > 1 ? String.valueOf(card.getAttachmentNumber()) : "");

        Attachment img = card.getImage();
        ImageView image = v.findViewById(R.id.att_image);
        // The block shows for any image, but the picture itself only for non-PDF attachments,
        // where the PDF overlay takes its place.
        v.findViewById(R.id.att_layout).setVisibility(img == null ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.att_overlay_pdf).setVisibility(img != null && img.isPDF() ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.att_upload_overlay).setVisibility(card.isUploadPending() ? View.VISIBLE : View.GONE);
        image.setVisibility(img == null || img.isPDF() ? View.GONE : View.VISIBLE);
        if (img != null && !img.isPDF()) {
            // A local copy of an uploaded file is used when it is large enough, as on hazard cards.
            File f = ctx.getFileStreamPath(img.getUUID().toString());
            // A local file of 8192 bytes or less is passed over in favour of the remote copy.
            if (img.isUpload() && f.exists() && f.length() > 8192) {
                GlideApp.with(ctx).load(f).into(image);
            } else if (auth != null) {
                // The remote URL is the host name, "/" and the attachment UUID.
                GlideApp.with(ctx).load(new GlideUrl(hostname + "/" + img.getUUID(), auth)).into(image);
            } else {
                // Clearing keeps a recycled row from showing the previous card's image.
                GlideApp.with(ctx).clear(image);
            }
        }
    }

    /**
     * An empty text hides the view.
     */
    private void setText(View root, int id, String s) {
        TextView view = root.findViewById(id);
        // Layouts without this id are skipped.
        if (view == null) return;
        view.setText(s == null ? "" : s);
        // Both null and empty text hide the view.
        view.setVisibility(s == null || s.isEmpty() ? View.GONE : View.VISIBLE);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.item_root).setOnClickListener(view -> {
                int pos = getAdapterPosition();
                // The checks drop a click that arrives after the row left the adapter or the
                // filtered list shrank.
                if (pos != RecyclerView.NO_POSITION && pos < documentsInView.size())
                    listener.onListItemClicked(pos, documentsInView.get(pos).getID());
            });
        }
    }
}
