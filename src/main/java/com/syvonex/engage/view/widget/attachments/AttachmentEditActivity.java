/*
 * Full-screen pager over a list of attachments that, when editing is enabled, lets the user delete
 * the current one after confirming. Callers build the launch Intent with createIntent, passing the
 * list, the starting page and the edit flag under the IntentParams names. The pager's adapter
 * holds this same list object, so removals made here reach the pager once it is notified. Removed
 * attachments are collected, kept across recreation, and returned as the "removed" extra with
 * RESULT_OK when the user goes back, taps up, or deletes the last item.
 */
package com.syvonex.engage.view.widget.attachments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.syvonex.engage.R;
import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.view.EsActivity;
import com.google.android.exoplayer2.ExoPlayer;

import java.util.ArrayList;

/**
 * Pages through attachments and, when editing is enabled, lets the user remove them.
 */
public class AttachmentEditActivity extends EsActivity {

    ViewPager2 viewPager;
    AttachmentEditAdapter viewAdapter;
    ArrayList<Attachment> attachments;
    ArrayList<Attachment> removed;
    ExoPlayer player;
    boolean editEnabled;

    /**
     * The enum names double as extra keys, so createIntent and onCreate must write and read the
     * same IntentParams constants.
     */
    public static Intent createIntent(Context context, ArrayList<Attachment> attachments, int offset, boolean editEnabled) {
        Intent intent = new Intent(context, AttachmentEditActivity.class);
        intent.putParcelableArrayListExtra(IntentParams.attachments.name(), attachments);
        intent.putExtra(IntentParams.offset.name(), offset);
        intent.putExtra(IntentParams.editEnabled.name(), editEnabled);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attachment_edit_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(null);
        }

        Intent intent = getIntent();
        // A recreated activity (e.g. after rotation) keeps the list and removals it had.
        attachments = savedInstanceState != null ? savedInstanceState.getParcelableArrayList(IntentParams.attachments.name())
                : intent.getParcelableArrayListExtra(IntentParams.attachments.name());
        // The start offset always comes from the Intent, even on recreation; a missing value
        // starts at page 0.
        int offset = intent.getIntExtra(IntentParams.offset.name(), 0);
        // Without this extra, editing is off and no delete menu is offered.
        editEnabled = intent.getBooleanExtra(IntentParams.editEnabled.name(), false);
        removed = savedInstanceState != null ? savedInstanceState.getParcelableArrayList("removed") : new ArrayList<>();
        player = new ExoPlayer.Builder(this).build();
        viewAdapter = new AttachmentEditAdapter(this, attachments);
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(viewAdapter);
        viewPager.setCurrentItem(offset);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(IntentParams.attachments.name(), attachments);
        outState.putParcelableArrayList("removed", removed);
    }

    @Override
    protected void onDestroy() {
        // The player built in onCreate is released here so its resources do not outlive the
        // activity.
        if(player != null) {
            player.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no menu at all, which is how the delete action stays hidden when
        // editing is off.
        if(editEnabled) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.attachment_edit_menu, menu);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.delete) {
            onRemoveAttachment();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Going back always ends with a result, so the caller receives the removed list even when
        // it is empty.
        parcelAndFinish();
    }

    private void onRemoveAttachment() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
        builder.setCancelable(true);
        builder.setMessage(R.string.are_you_sure_you_want_to_remove_this_attachment);
        builder.setPositiveButton(R.string.delete, (dialog, which) -> removeAttachment());
        builder.setNeutralButton(R.string.cancel, (dialog, which) -> {});

        AlertDialog alert = builder.create();
        alert.show();

        // The message view exists only after the dialog is shown, so the centering must come after
        // show().
        TextView textView = alert.findViewById(android.R.id.message);
        if (textView != null) {
            textView.setGravity(Gravity.CENTER);
        }
    }

    private void removeAttachment() {
        int currentViewPosition = viewPager.getCurrentItem();
        // The item is recorded before it leaves the list, and get must run first because remove
        // shifts the later items down.
        removed.add(attachments.get(currentViewPosition));
        attachments.remove(currentViewPosition);
        // For example, deleting page 1 of 3 leaves 2 items and tells the pager that slot is gone,
        // while deleting the only item finishes at once with the result.
        if(attachments.size() > 0) {
            viewAdapter.notifyItemRemoved(currentViewPosition);
        } else {
            parcelAndFinish();
        }
    }

    private void parcelAndFinish() {
        Intent result = new Intent();
        result.putParcelableArrayListExtra("removed", removed);
        setResult(RESULT_OK, result);
        finish();
    }

    private enum IntentParams {
        attachments,
        offset,
        editEnabled
    }
}
