/*
 * Supplies hazard cards to a RecyclerView. The constructor loads the hazard list from the store
 * into `documents`, builds an authorization header from the credential provider, and registers a
 * local broadcast receiver for person data. The view always reads `documentsInView`, which is
 * either the same list object as `documents` or a filtered copy built by setFilter. refreshData
 * reloads `documents` and then reapplies any saved search text. onBindViewHolder fills each card's
 * texts, status and one preview attachment, which is loaded from a local file or from the server.
 * cleanup must run when the owner is destroyed to unregister the receiver.
 */
package com.syvonex.engage.view.hazard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.syvonex.engage.R;
import com.syvonex.engage.core.person.Person;
import com.syvonex.engage.core.person.PersonProvider;
import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.modules.hazard.Hazard;
import com.syvonex.engage.modules.hazard.HazardStore;
import com.syvonex.engage.platform.BasicAuthorization;
import com.syvonex.engage.utils.DateTimeHelper;
import com.syvonex.engage.view.EngageApp;
import com.syvonex.engage.view.EsListAdapter;
import com.syvonex.engage.view.GlideApp;
import com.syvonex.engage.view.UserPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HazardListAdapter extends EsListAdapter<HazardListAdapter.ViewHolder> {

    private final OnListItemClickedListener listener;
    private final List<Hazard> documents;
    /**
     * With no filter this is the same list object as `documents`, so clearing or refilling
     * `documents` changes it too; with a filter it is a separate list that only setFilter
     * replaces.
     */
    private List<Hazard> documentsInView;
    private final SparseArray<String> syncErrors;
    private final UserPreferences prefs;
    private final PersonProvider personProvider;
    private final HazardStore docStore;
    private final Context ctx;
    private PersonReceiver personReceiver;
    /**
     * Stays null when there is no token, and setAttachment then skips server image loads.
     */
    private LazyHeaders auth;
    /**
     * Kept so that refreshData can reapply the last filter to freshly loaded data; an empty string
     * means no filter.
     */
    private String searchText;

    HazardListAdapter(Context context, OnListItemClickedListener listener) {

        this.ctx = context;
        this.listener = listener;
        this.searchText = "";

        syncErrors = new SparseArray<>();
        syncErrors.put(Hazard.SYNC_ERR_UNAUTHORIZED, context.getString(R.string.data_sync_error_unauthorized));
        syncErrors.put(Hazard.SYNC_ERR_VERSION_CONFLICT, context.getString(R.string.data_sync_error_version_conflict));

        // The context must be an Activity whose application is EngageApp; any other context fails
        // the casts with a ClassCastException.
        EngageApp eApp = ((EngageApp) ((Activity) context).getApplication());

        prefs = eApp.getUserPreferences();
        personProvider = eApp.getPersonProvider();

        docStore = eApp.getHazardStore();
        documents = new ArrayList<>();
        // The list is filled in place, and the user's include-closed preference is passed to the
        // store with it.
        docStore.fetchCardList(documents, prefs.getIncludeClosed());
        documentsInView = documents;

        String accountId = eApp.getCredProvider().getJID();
        String authToken = eApp.getCredProvider().getToken();

        auth = null;
        // The header is built only for a non-null, non-empty token; null or "" leaves `auth` null.
        if (authToken != null && authToken.length() > 0)
            auth = new LazyHeaders.Builder().addHeader("Authorization", new BasicAuthorization(accountId, authToken)).build();


        personReceiver = new PersonReceiver(this);
        // LocalBroadcastManager delivers only broadcasts sent inside this process, matching this
        // action and the default category.
        IntentFilter filter = new IntentFilter("com.syvonex.engage.person_service");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(personReceiver, filter);
    }

    @Override
    public int getItemCount() {
        return documentsInView.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.hazard_list_cardview, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {



        // Positions index the visible list, so while a filter is active position 0 is the first
        // match and not the first stored hazard.
        Hazard hazard = documentsInView.get(position);
        // The person may not be known yet; the author then shows as empty until a person broadcast
        // triggers refreshNames.
        Person person = personProvider.getUser(hazard.getReportedByUserId(), ctx);

        setText(holder.txt_title_1, hazard.getReference());
        setText(holder.txt_title_2, hazard.getFolderName());
        setStatusText(holder.txt_status, hazard, ctx);
        setText(holder.txt_card_date, DateTimeHelper.getFormattedDate(hazard.getReportedDate()));
        setText(holder.txt_card_author, person != null ? person.getName() : "");
        setText(holder.txt_desc, hazard.getDescription());

        setStatusImage(holder.img_status, hazard);

        // Looks at every image attachment of the hazard, not only the one chosen for the preview,
        // so one pending upload puts the overlay on the preview.
        boolean uploadPending = uploadPending(hazard.getImageAttachments());

        Attachment img = getCardImage(hazard);

        setAttachment(holder, img, uploadPending);
        setAttachmentNumber(holder.txt_attachment_number, hazard.getImageAttachments().size());

        setTag(holder.txt_module, hazard.getModuleName());
        setTag(holder.txt_category, hazard.getCategoryName());
        // An empty string is always passed here, so setTag always hides the reporting-group tag.
        setTag(holder.txt_reporting_group, "");


    }

    private void setAttachmentNumber(TextView attNumber, int attachmentNumber) {
        // The count appears only for two or more attachments; zero or one hides it, and for 3
        // attachments it shows "3".
        if (attachmentNumber > 1) {
            attNumber.setVisibility(View.VISIBLE);
            attNumber.setText(String.valueOf(attachmentNumber));
        } else {
            attNumber.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the attachment with the highest isViewable() value, using a strict comparison. For
     * values 1, 2, 2 it picks the second attachment, because a tie keeps the earlier one. When
     * every value is 0 or less, or the list is empty, it returns null and the card shows no
     * attachment.
     */
    private Attachment getCardImage(Hazard hazard) {
        int type = 0;
        Attachment img = null;
        for (Attachment a : hazard.getImageAttachments()) {
            if (a.isViewable() > type) {
                type = a.isViewable();
                img = a;
            }
        }
        return img;
    }

    private void setAttachment(ViewHolder holder, Attachment att, boolean uploadPending) {

        // Holders are recycled, so every attachment view is hidden first; otherwise a previous
        // card's preview or overlays would stay visible.
        holder.attLayout.setVisibility(View.GONE);
        holder.img_image1.setVisibility(View.GONE);
        holder.img_overlay.setVisibility(View.GONE);
        holder.att_overlay_pdf.setVisibility(View.GONE);
        holder.img_attImageVideoType.setVisibility(View.GONE);
        if (att == null) return;

        // A PDF shows only its overlay icon. No image is loaded and the image view stays hidden.
        if (att.isPDF()) {
            holder.attLayout.setVisibility(View.VISIBLE);
            holder.att_overlay_pdf.setVisibility(View.VISIBLE);
            if (uploadPending)
                holder.img_overlay.setVisibility(View.VISIBLE);
        } else {
            holder.attLayout.setVisibility(View.VISIBLE);
            holder.img_image1.setVisibility(View.VISIBLE);

            String att_id = att.getUUID().toString();

            // The server URL is the configured host, a slash and the attachment UUID; the local
            // copy uses that same UUID as its file name in the app's private files directory.
            String url = prefs.getS3PHostName() + "/" + att_id;
            File f = ctx.getFileStreamPath(att_id);

            // Use the local copy of an uploaded file if it is large enough, otherwise load it from the server
            if (att.isUpload() && f.exists() && f.length() > 8192) {
                GlideApp.with(ctx)
                        .load(f)
                        .into(holder.img_image1);
            } else if (auth != null) {
                GlideApp.with(ctx)
                        .load(new GlideUrl(url, auth))
                        .into(holder.img_image1);
            } else {
                // Nothing to load, so the recycled view's earlier picture is cleared.
                GlideApp.with(ctx).clear(holder.img_image1);
            }
            // The upload overlay takes precedence, so the video badge shows only when no upload is
            // pending.
            if (uploadPending) {
                holder.img_overlay.setVisibility(View.VISIBLE);
            } else {
                if (att.isVideo())
                    holder.img_attImageVideoType.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setStatusImage(final ImageView imageStatus, final Hazard hazard) {

        // Any of the in-sync states shows the sync icon; otherwise the icon reflects closed versus
        // live.
        if (hazard.inSyncInsert() || hazard.inSyncUpdate() || hazard.inSyncClose() || hazard.inSyncDelete() || hazard.inSyncPending()) {
            imageStatus.setImageResource(R.drawable.ic_sync);
        } else {
            imageStatus.setImageResource(hazard.isClosed() ? R.drawable.ic_closed : R.drawable.ic_obs_live);
        }
        // Checked last so that an error icon replaces whichever icon was set above.
        if (hazard.inSyncError()) {
            imageStatus.setImageResource(R.drawable.ic_error);
        }
    }

    private boolean uploadPending(List<Attachment> attachments) {
        boolean result = false;
        for (Attachment att : attachments) {
            // Only attachments marked as uploads count; the loop stops at the first one not yet in
            // UploadDone. An empty list gives false.
            if (att.isUpload() && att.getStatus() != Attachment.Status.UploadDone) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * A missing view is skipped and a null string is shown as empty text.
     */
    private void setText(final TextView view, final String string) {
        if (view != null) {
            view.setText(string == null ? "" : string);
        }
    }

    private void setStatusText(final TextView textView, final Hazard hazard, Context ctx) {
        if (hazard.inSyncInsert() || hazard.inSyncUpdate() || hazard.inSyncClose() || hazard.inSyncDelete() || hazard.inSyncPending()) {
            textView.setText(ctx.getString(R.string.syncing));
            textView.setTextColor(ContextCompat.getColor(ctx, R.color.text_highlight));
        } else {
            if (hazard.isClosed()) {
                textView.setText(ctx.getString(R.string.closed));
                textView.setTextColor(ContextCompat.getColor(ctx, R.color.text_cardview_subtitle));
            } else {
                textView.setText(ctx.getString(R.string.live));
                textView.setTextColor(ContextCompat.getColor(ctx, R.color.text_cardview_subtitle));
            }
        }
        // The error state is applied after the other cases, so it overrides both the syncing text
        // and the closed/live text, as the status image does.
        if (hazard.inSyncError()) {
            textView.setText(ctx.getString(R.string.error));
            textView.setTextColor(ContextCompat.getColor(ctx, R.color.text_error));
        }
    }

    private void setTag(TextView v, String s) {
        // The string must not be null. An empty string hides the tag; any other value is shown
        // upper-cased.
        if (s.isEmpty()) {
            v.setVisibility(View.GONE);
        } else {
            v.setText(s.toUpperCase());
            v.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void cleanup() {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(ctx);
        // The field is nulled after unregistering, so a second cleanup call does nothing.
        if (personReceiver != null) {
            broadcaster.unregisterReceiver(personReceiver);
            personReceiver = null;
        }
    }

    @Override
    public void refreshMedia(UUID att_uuid) {
        Log.e("HazardListAdpater", "refreshMedia");
        // A null UUID skips the status update, but the list is still redrawn.
        if (att_uuid != null) {
            // Searches all loaded hazards, not just the filtered ones. Only the two pending
            // statuses move to their done counterparts; any other status is left as it is.
            for (Hazard hazard : documents) {
                for (Attachment att : hazard.getImageAttachments()) {
                    if (att != null && att.getUUID().equals(att_uuid)) {
                        if (att.getStatus() == Attachment.Status.UploadPending)
                            att.setStatus(Attachment.Status.UploadDone);
                        else if (att.getStatus() == Attachment.Status.DownloadPending)
                            att.setStatus(Attachment.Status.DownloadDone); // Download complete!
                        // Leaves only the inner loop, so attachments of the other hazards are
                        // still checked.
                        break;
                    }
                }
            }
        }

        // Inserting a new Hazard and removing it again at index 0 leaves `documents` with the same
        // contents.
        documents.add(0, new Hazard());
        documents.remove(0);

        notifyDataSetChanged();
    }

    // Called when person data has been received, so the reporter names get redrawn
    private void refreshNames() {
        // Runs on the PersonReceiver's success path; the rebind in onBindViewHolder looks the
        // reporters up again.
        Log.e("HazardListAdpater", "refreshName");
        documents.add(0, new Hazard());
        documents.remove(0);

        notifyDataSetChanged();
    }

    // Reloads the documents from the store and reapplies the current filter
    @Override
    public void refreshData() {

        // When no filter is active this also empties the visible list, because both fields point
        // to the same list, until the fetch refills it.
        documents.clear();
        docStore.fetchCardList(documents, prefs.getIncludeClosed());
        Log.e("HazardListAdapter", "refreshData - fetchAll - rows: " + documents.size());

        // With a filter active, the filtered copy is rebuilt from the new data; without this step
        // it would keep showing hazards from before the reload.
        if (!searchText.isEmpty())
            setFilter(searchText);

        notifyDataSetChanged();
    }

    // The filtered result ends up as `documentsInView`
    @Override
    public void setFilter(String s) {
        // Setting an empty string points the view back at the full list.
        searchText = s;
        if (s.isEmpty()) {
            documentsInView = documents;
        } else {
            s = s.toLowerCase();
            List<Hazard> filteredSample = new ArrayList<>();

            // Matching is a case-insensitive substring search over description, module, category,
            // reporting group, reporter name and reference. The else-if chain adds each hazard at
            // most once, even when several fields match. For example, "PUMP" matches a description
            // "Broken pump". Each of these fields must be non-null, because toLowerCase is called
            // on all of them.
            for (Hazard doc : documents) {
                String d = doc.getDescription().toLowerCase();
                String m = doc.getModuleName().toLowerCase();
                String c = doc.getCategoryName().toLowerCase();
                String r = doc.getReportingGroupName().toLowerCase();
                String a = getReportedByUserFullName(doc.getReportedByUserId()).toLowerCase();
                String ref = doc.getReference().toLowerCase();

                if (d.contains(s)) {
                    filteredSample.add(doc);
                } else if (m.contains(s)) {
                    filteredSample.add(doc);
                } else if (c.contains(s)) {
                    filteredSample.add(doc);
                } else if (r.contains(s)) {
                    filteredSample.add(doc);
                } else if (a.contains(s)) {
                    filteredSample.add(doc);
                } else if (ref.contains(s)) {
                    filteredSample.add(doc);
                }
            }
            documentsInView = filteredSample;
        }
        notifyDataSetChanged();
    }

    /**
     * An unknown reporter gives an empty name, which only matches an empty search and so never
     * matches in setFilter.
     */
    private String getReportedByUserFullName(UUID reportedByUserId) {
        Person user = personProvider.getUser(reportedByUserId, null);
        return user == null ? "" : user.getName();
    }

    /**
     * Caches the card's child views once per inflated layout and turns taps on the card root into
     * listener calls.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView img_status;
        private final TextView txt_title_1;
        private final TextView txt_title_2;
        private final TextView txt_status;
        private final TextView txt_card_date;
        private final TextView txt_card_author;
        private final TextView txt_desc;
        private final ImageView img_image1;
        private final ImageView img_attImageVideoType;
        private final RelativeLayout attLayout;
        private final ImageView img_overlay;
        private final ImageView att_overlay_pdf;
        private final TextView txt_module;
        private final TextView txt_category;
        private final TextView txt_attachment_number;
        private final TextView txt_reporting_group;
        private final View layout_root;

        ViewHolder(View itemView) {
            super(itemView);

            img_status = itemView.findViewById(R.id.item_status_image);
            txt_title_1 = itemView.findViewById(R.id.item_title_1);
            txt_title_2 = itemView.findViewById(R.id.item_title_2);
            txt_status = itemView.findViewById(R.id.status_text);
            txt_card_date = itemView.findViewById(R.id.txt_card_date);
            txt_card_author = itemView.findViewById(R.id.text_card_author);
            txt_desc = itemView.findViewById(R.id.item_description);
            txt_module = itemView.findViewById(R.id.item_module);
            txt_category = itemView.findViewById(R.id.item_category);
            txt_attachment_number = itemView.findViewById(R.id.attachment_number);
            txt_reporting_group = itemView.findViewById(R.id.item_reporting_group);
            img_image1 = itemView.findViewById(R.id.att_image);
            attLayout = itemView.findViewById(R.id.att_layout);
            img_attImageVideoType = itemView.findViewById(R.id.att_image_video_type_overlay);
            img_overlay = itemView.findViewById(R.id.att_upload_overlay);
            att_overlay_pdf = itemView.findViewById(R.id.att_overlay_pdf);
            layout_root = itemView.findViewById(R.id.item_root);
            layout_root.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.item_root) {
                int clicked_pos = getAdapterPosition();
                // The position can be NO_POSITION while the item is being removed, and it is
                // checked against the visible list because a filter may have shrunk it. The
                // listener receives the position and the hazard's UUID as a string.
                if (clicked_pos != RecyclerView.NO_POSITION && clicked_pos < documentsInView.size()) {
                    Hazard doc = documentsInView.get(clicked_pos);
                    listener.onListItemClicked(clicked_pos, doc.getUUID().toString());
                }
            }
        }
    }

    /**
     * Receives the local person broadcasts registered in the adapter's constructor and calls
     * refreshNames on success.
     */
    private class PersonReceiver extends BroadcastReceiver {

        private final HazardListAdapter hazardListAdapter;

        private PersonReceiver(HazardListAdapter listAdapter) {
            hazardListAdapter = listAdapter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing error_code extra defaults to 0 and is treated as success.
            int status = intent.getIntExtra("error_code", 0);
            if (status == 0) {
                hazardListAdapter.refreshNames();
            } else {
                Log.d("HazardListAdpater", "PersonReceiver: failed to retrieve person");
            }
        }
    }
}
