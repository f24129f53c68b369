/*
 * Shows attachments as a list of thumbnails and opens a viewer when one is tapped. Each row picks
 * an AttachmentViewer from the configured map by the lowercased mime type, tries a top-level
 * wildcard if there is no exact entry, then falls back to a default; that viewer draws the
 * thumbnail. Tapping a row whose viewer is an ImageViewer collects all such attachments and
 * launches AttachmentEditActivity through the fragment's launcher, starting at the tapped image's
 * place among them. Other rows pass the tap to their own viewer. The fragment must still be
 * attached and have a context when rows are bound.
 */
package com.syvonex.engage.view.widget.attachments;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonex.engage.R;
import com.syvonex.engage.model.Attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {
    private final List<Attachment> attachments;
    private final Map<String, AttachmentViewer> viewers;
    private final AttachmentViewer defaultViewer = new DefaultViewer();
    private final AttachmentWidgetFragment frag;
    private final boolean enabled;

    AttachmentAdapter(AttachmentWidgetFragment frag, Map<String, AttachmentViewer> viewers, List<Attachment> attachments, boolean enabled) {
        this.frag = frag;
        this.viewers = viewers;
        this.attachments = attachments;
        this.enabled = enabled;
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.attachment_widget_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final int thumbnailPosition = position;
        // If the fragment is null, detached or has no context, the holder is returned untouched
        // and keeps whatever the recycled row last showed.
        if (frag == null || frag.isDetached() || frag.getContext() == null) return;

        Attachment attachment = attachments.get(thumbnailPosition);
        AttachmentViewer viewer = getViewer(attachment.getMimeType().toLowerCase());
        viewer.setThumbnail(this.frag.getContext(), holder.imageView, attachment.getUUID().toString());

        // The overlay is hidden again for a non-video row, since holders are recycled.
        if(attachment.isVideo()) {
            holder.linearLayout.setVisibility(View.VISIBLE);
        } else {
            holder.linearLayout.setVisibility(View.GONE);
        }

        // The viewer type decides what a tap does: an ImageViewer row opens the paging activity
        // over images only, and any other viewer handles its own click.
        if(viewer instanceof ImageViewer) {
            holder.imageView.setOnClickListener(v -> {
                int imagePosition = thumbnailPosition;

                //Find the images in the list, create a list out of them, and set the offset to the current image.
                //It isn't enough to pass just the current image, because the Image Gallery Activity can
                //page left or right through the images.
                ArrayList<Attachment> imageAttachments = new ArrayList<>();
                for(int i = 0; i < attachments.size(); i++) {
                    Attachment attachmentToCheck = attachments.get(i);
                    // Lowercased as in the lookup used for binding.
                    if(getViewer(attachmentToCheck.getMimeType().toLowerCase()) instanceof ImageViewer) {
                        imageAttachments.add(attachmentToCheck);
                    } else {
                        // Each non-image at or before the tapped row lowers the offset by one,
                        // turning a list position into an index among images only. For example,
                        // with [pdf, image, image] and a tap at 2, the pdf makes the offset 1,
                        // which is the second image.
                        if(i <= thumbnailPosition && imagePosition > 0) {
                            imagePosition--;
                        }
                    }
                }

                Intent intent = AttachmentEditActivity.createIntent(this.frag.getContext(), imageAttachments, imagePosition, enabled);
                // The launched activity's result comes back through the fragment's launcher, not
                // through this adapter.
                this.frag.launcher.launch(intent);

            });
        } else {
            holder.imageView.setOnClickListener(v -> viewer.onClick(this.frag.getContext(), this.frag.launcher, this.frag.requireView(),
                    attachment.generatePath(), thumbnailPosition, enabled));
        }
    }

    private AttachmentViewer getViewer(String mimetype) {

        // Exact match?
        AttachmentViewer viewer = viewers.get(mimetype);
        if (viewer != null) return viewer;

        // No. Try a configured viewer for top level. eg. text/*
        int slash = mimetype.indexOf('/');
        if (slash != -1) {
            String topLevelMime = mimetype.substring(0, slash) + "/*";
            viewer = viewers.get(topLevelMime);
            if (viewer != null) return viewer;
        }

        // Nope. Punt to default
        return defaultViewer;
    }

    /**
     * Holds the row's thumbnail and the overlay container that binding shows for videos and hides
     * for everything else.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView videoOverlay;
        TextView videoText;
        LinearLayout linearLayout;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            videoOverlay = itemView.findViewById(R.id.videoOverlay);
            videoText = itemView.findViewById(R.id.videoTextOverlay);
            linearLayout = itemView.findViewById(R.id.text_and_icon_video_overlay);
        }
    }
}
