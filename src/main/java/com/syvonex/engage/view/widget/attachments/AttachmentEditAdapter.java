/*
 * Binds one full-page view per attachment for the edit pager, choosing a video player, an embedded
 * PDF fragment or an image from the attachment's type. Media comes from the app's private file
 * named by the attachment's UUID when that file exists and is larger than 8 * 1024 bytes.
 * Otherwise it is fetched from hostname + "/" + UUID with a Basic Authorization header built from
 * the user's JID and token. When the local file does not qualify and no token is present, the
 * image or video view is given no source. The list is the activity's own, so the activity's
 * removals and notifications decide what is shown.
 */
package com.syvonex.engage.view.widget.attachments;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.syvonex.engage.R;
import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.platform.BasicAuthorization;
import com.syvonex.engage.view.EngageApp;
import com.syvonex.engage.view.GlideApp;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentEditAdapter extends RecyclerView.Adapter<AttachmentEditAdapter.ViewHolder> {
    private final List<Attachment> attachments;
    private final Context context;
    private final String hostname;
    private BasicAuthorization basicAuth;

    AttachmentEditAdapter(AttachmentEditActivity activity, List<Attachment> attachments) {
        this.context = activity;
        this.attachments = attachments;
        final EngageApp app = (EngageApp) activity.getApplication();
        final String userJID = app.getCredProvider().getJID();
        final String token = app.getCredProvider().getToken();
        hostname = app.getUserPreferences().getS3PHostName();

        basicAuth = null;
        // A null or empty token leaves basicAuth null, which turns off every remote load below.
        if (token != null && token.length() > 0) {
            basicAuth = new BasicAuthorization(userJID, token);
        }
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_edit_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Attachment attachment = attachments.get(position);
        String filename = attachment.getUUID().toString();

        // All three are reset to invisible, since holders are recycled.
        holder.imageView.setVisibility(View.INVISIBLE);
        holder.videoView.setVisibility(View.INVISIBLE);
        holder.pdfView.setVisibility(View.INVISIBLE);
        // The checks run in order, so an attachment that reports both video and PDF is shown as
        // video, and anything else is treated as an image.
        if(attachment.isVideo()) {
            holder.videoView.setVisibility(View.VISIBLE);
            setVideoView(context, holder.videoView, filename);
            // Playback is placed at 1 ms right away, and again in the prepared listener once the
            // source is ready.
            holder.videoView.seekTo(1);
        } else if(attachment.isPDF()) {
            holder.pdfView.setVisibility(View.VISIBLE);
            setPDFView(holder.pdfView, filename);

        } else {
            holder.imageView.setVisibility(View.VISIBLE);
            setImageView(holder.imageView, filename);
        }
    }

    private void setVideoView(Context context, VideoView videoView, String filename) {
        // A new MediaController is created and anchored each time this holder is bound.
        MediaController mcontroller = new MediaController(context);
        mcontroller.setAnchorView(videoView);
        videoView.setMediaController(mcontroller);
        File file = context.getFileStreamPath(filename);
        // For example, a local file of 5000 bytes fails the size test, so the video streams from
        // the host instead.
        if (file.exists() && file.length() > 8 * 1024) {
            videoView.setVideoURI(Uri.fromFile(file));
        } else if (basicAuth != null) {
            Map<String, String> map = new HashMap<>(1);
            map.put("Authorization", basicAuth.buildHeader());
            // VideoView takes the header map as its second argument, and the header value is built
            // once here, at bind time.
            videoView.setVideoURI(Uri.parse(hostname + "/" + filename), map);
        }
        videoView.setOnPreparedListener(mediaPlayer -> videoView.seekTo(1));
    }

    private void setImageView(ImageView imageView, String filename) {
        File file = context.getFileStreamPath(filename);
        if (file.exists() && file.length() > 8 * 1024) {
            GlideApp.with(context)
                    .load(file)
                    .placeholder(android.R.color.background_dark)
                    .error(R.drawable.ic_attach_error)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .priority(Priority.HIGH)
                    .into(imageView);
        } else if (basicAuth != null) {
            // Here the BasicAuthorization object itself goes to LazyHeaders as a header factory,
            // so Glide asks it for the value when the request runs.
            final LazyHeaders headers = new LazyHeaders.Builder()
                    .addHeader("Authorization", basicAuth)
                    .build();
            GlideApp.with(context)
                    .load(new GlideUrl(hostname + "/" + filename, headers))
                    .placeholder(android.R.color.background_dark)
                    .error(R.drawable.ic_attach_error)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .priority(Priority.HIGH)
                    .into(imageView);
        }
    }

    /**
     * Each bind replaces the PDF fragment in this holder's own frame.
     */
    private void setPDFView(FrameLayout frame, String filename) {
        // The cast relies on the context being the activity passed to the constructor.
        FragmentManager fragmentManager =  ((AppCompatActivity)context).getSupportFragmentManager();
        // replace drops any fragment already in this frame, so a rebound holder shows only the new
        // PDF. The commit is asynchronous, so the fragment appears only after the transaction
        // runs.
        fragmentManager.beginTransaction() .
                replace(frame.getId(), PDFRendererFragment.newInstance(filename)).commit();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final VideoView videoView;
        private final FrameLayout pdfView;
        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.attImageView);
            videoView = itemView.findViewById(R.id.attVideoView);
            pdfView  = itemView.findViewById(R.id.attPdfView);
            // A fresh id per holder, so each page's PDF fragment goes into its own frame.
            pdfView.setId(View.generateViewId());
        }
    }
}
