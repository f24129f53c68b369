/*
 * Runs each Callable on one background thread owned by this instance, so tasks run one at a time
 * in submission order, then posts the result to the main looper when a callback is given.
 */
package com.syvonex.engage.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs a Callable on a background thread and hands its result to a callback on the main thread.
 */
public class TaskRunner {

    public interface Callback<R> {
        void onComplete(R result);
    }

    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public <R> void executeAsync(Callable<R> callable, Callback<R> callback) {
        executor.execute(() -> {
            // Stays null when call throws, so the callback still runs and receives null.
            R result = null;
            try {
                result = callable.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (callback != null) {
                final R r = result;
                handler.post(() -> callback.onComplete(r));
            }
        });
    }
}
