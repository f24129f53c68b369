/*
 * Shows a sync error card whose title, message and buttons depend on an error code, and forwards
 * button taps to a Listener. The constructor inflates the layout into the view itself, and
 * enableErrorView then reveals the card and sets it up for the given code.
 */
package com.syvonex.engage.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.syvonex.engage.R;

public class SyncErrorView extends LinearLayout {

    public interface Listener {
        void onSyncRemoveLocalChanges();
        void onSyncRetry();
    }

    public SyncErrorView(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.layout.view_sync_error);
    }

    /**
     * Lets a subclass supply its own layout, which must contain the card, text and button ids
     * looked up below, because their lookups are used without null checks.
     */
    protected SyncErrorView(Context context, AttributeSet attrs, int layout_id) {
        super(context, attrs);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(layout_id, this, true);
    }

    /**
     * Code 3 shows the version-conflict text with only the remove-local-changes button; code 2
     * shows the unauthorised text with both the remove and retry buttons. Any other code reveals
     * the card but leaves its texts and buttons as they are.
     */
    public void enableErrorView(Listener listener, int sync_error) {
        CardView v = findViewById(R.id.cv_error_section);
        v.setVisibility(VISIBLE);
        TextView tv_title = findViewById(R.id.tv_error_title);
        TextView tv_message = findViewById(R.id.tv_error_message);
        switch (sync_error) {
            case 3: // version conflict
                tv_title.setText(R.string.data_sync_error_version_conflict_title);
                tv_message.setText(R.string.error_versions_incompatible);
                enableRemoveChanges(listener);
                break;
            case 2: // unauthorised
                tv_title.setText(R.string.data_sync_error_unauthorized_title);
                tv_message.setText(R.string.error_access_denied);
                enableRemoveChanges(listener);
                enableRetrySync(listener);
                break;
            default:
                break;
        }
    }

    /**
     * Makes the button visible and wires it to the listener; nothing here hides it again, so it
     * stays shown if enableErrorView is later called with another code.
     */
    private void enableRemoveChanges(Listener listener) {
        Button button = findViewById(R.id.btn_remove_local_copy);
        button.setVisibility(VISIBLE);
        button.setOnClickListener(v -> listener.onSyncRemoveLocalChanges());
    }

    private void enableRetrySync(Listener listener) {
        Button button = findViewById(R.id.btn_retry_sync);
        button.setVisibility(VISIBLE);
        button.setOnClickListener(v -> listener.onSyncRetry());
    }
}
