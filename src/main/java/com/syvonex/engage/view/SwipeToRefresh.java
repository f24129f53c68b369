package com.syvonex.engage.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syvonex.engage.R;

/**
 * SwipeToRefresh class manages the swipe-down to refresh capability of the listviews in the app.
 * Sets the color scheme of the loading spinner and requests a sync of everything when swiped.
 */
public class SwipeToRefresh {

    // Swipe refresh layout for the activity which hosts this class
    private SwipeRefreshLayout swipeLayout;

    // Application context used to broadcast the sync all request
    private Context context;

    // Stop refreshing after this amount of time regardless of sync completion
    private static final int SWIPE_TIMEOUT_SECS = 60;
    /**
     * The Handler posts to the looper of the thread that creates this object.
     */
    private Handler timeoutHandler = new Handler();

    /**
     * Class constructor sets swipe layout and listener.
     *
     * @param context Context
     * @param swipeLayout Swipe refresh layout for currently active Activity
     */
    SwipeToRefresh(Context context, SwipeRefreshLayout swipeLayout) {

        // Stores the application context so this object does not keep the activity alive.
        this.context = context.getApplicationContext();
        this.swipeLayout = swipeLayout;
        this.swipeLayout.setColorSchemeResources(R.color.text_highlight, R.color.colorPrimary_aux, R.color.colorAccent_aux, R.color.text_error);
        // A swipe calls start, which also sends the sync request.
        this.swipeLayout.setOnRefreshListener(this::start);
    }

    /**
     * start starts the swipe refreshing
     */
    public void start() {
        // Each start posts a fallback stop after 60 s (60 * 1000L ms), so the spinner ends even if
        // the sync never reports back.
        timeoutHandler.postDelayed(this::stop, SWIPE_TIMEOUT_SECS * 1000L);

        // Set the circle to refreshing
        swipeLayout.setRefreshing(true);

        // Request sync all
        Intent syncAllRequest = new Intent("RequestSyncAll");
        // The action string "RequestSyncAll" must match the receiver's intent filter exactly.
        LocalBroadcastManager.getInstance(context).sendBroadcast(syncAllRequest);
    }
    /**
     * stop stops the swipe refreshing
     */
    public void stop() {

        // Stop the timeout detection
        if (timeoutHandler != null && timeoutHandler.hasMessages(0))
            timeoutHandler.removeMessages(0);

        // Stop the swipe refresh
        if (swipeLayout != null)
            swipeLayout.setRefreshing(false);
    }
}
