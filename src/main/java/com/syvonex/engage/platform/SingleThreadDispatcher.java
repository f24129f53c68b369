/*
 * Runs queued Actions one at a time on a single worker thread and reports completion through
 * Listener callbacks and local broadcasts. One process-wide instance is created lazily, and the
 * Context from the first getInstance call is kept and passed to every Action. post queues the
 * action's work and then the listener on that same thread, so each callback runs after its own
 * action. The notify methods send an Intent on the named channel through LocalBroadcastManager,
 * always with an error_code extra.
 */
package com.syvonex.engage.platform;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Dispatch Action instances queued from another thread. */
public class SingleThreadDispatcher implements Dispatcher {
    private Context context = null;
    private ExecutorService fixedPool;

    // Thread safe singleton. Double-checked locking.
    private static volatile SingleThreadDispatcher instance;
    private static Object mutex = new Object();

    private SingleThreadDispatcher(Context context) {
        this.context = context;
        // With one thread, actions never run concurrently and execute in the order posted.
        this.fixedPool = Executors.newFixedThreadPool(1);
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static SingleThreadDispatcher getInstance(Context context) {
        SingleThreadDispatcher ret = instance;
        if (ret == null) {
            synchronized(mutex) {
                ret = instance;
                if (ret == null) {
                    instance = ret = new SingleThreadDispatcher(context);
                }
            }
        }
        return ret;
    }

    @Override
    public synchronized void post(Action action, Listener listener) {
        // A NopAction is not performed; only its listener is queued.
        if( action instanceof NopAction )
            fixedPool.submit(() -> listener.notifyChanges());
        else
            fixedPool.submit(() -> {
                action.perform(context);
                // The Action returned by perform is discarded, and the listener is queued as a new
                // task rather than called directly, so tasks posted while the action ran execute
                // before it.
                fixedPool.submit(() -> listener.notifyChanges()); });
    }

    @Override
    public void post(Action action) {
        this.post(action, new NopListener());
    }

    @Override
    public void notify(String channel) {
        if (this.context == null)
            return;

        // Signal event completion.
        Intent completion_event = new Intent(channel).putExtra("error_code", 0);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(completion_event);
    }

    @Override
    public void notify(String channel, int error_code, String error_message) {
        if (this.context == null)
            return;

        // Signal failure.
        Intent completion_event = new Intent(channel)
            .putExtra("error_code", error_code)
            .putExtra("error_msg", error_message);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(completion_event);
    }

    @Override
    public void notify(String channel, Map<String, String> details) {
        if (this.context == null)
            return;

        // Signal event completion.
        Intent completion_event = new Intent(channel).putExtra("error_code", 0);
        // Each map entry becomes a string extra, so an entry keyed error_code replaces the 0 put
        // above.
        for (Map.Entry<String, String> entry : details.entrySet())
            completion_event.putExtra(entry.getKey(), entry.getValue());
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(completion_event);
    }
}
