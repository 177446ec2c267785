/*
 * Holds one outcome, a value or a throwable, that is set once; the first call to set or
 * setException wins and later calls return false. Listeners added before completion are queued,
 * and completion runs all of them. A listener added after completion is dispatched at once on the
 * adding thread. Every listener is handed to its own executor rather than run directly. The
 * future's monitor guards the completion step and the listener queue.
 */
package com.heyzap.common.concurrency;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A settable future. The first outcome wins; listeners run on their executor once it is done,
 * also when they are added afterwards.
 */
public class Future<T> {

    /**
     * Gets both parts of the outcome: after set the error is null, and after setException the
     * result is null.
     */
    public interface Listener<T> {
        void onComplete(T result, Throwable error);
    }

    private final List<Runnable> listeners = new ArrayList<Runnable>();
    private boolean done = false;
    T result;
    Throwable error;

    public static <T> Future<T> create() {
        return new Future<T>();
    }

    /** A future that nothing completes. */
    public static <T> Future<T> indefinite() {
        return new Future<T>();
    }

    public final boolean set(T value) {
        return complete(value, null);
    }

    public final boolean setException(Throwable throwable) {
        return complete(null, throwable);
    }

    public final synchronized boolean isDone() {
        return done;
    }

    public final void addListener(final Listener<T> listener, final Executor executor) {
        addListener(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(result, error);
            }
        }, executor);
    }

    /**
     * The done check and the add share one lock with complete, so a listener is either queued and
     * then run by complete, or sees done and runs here; it is never lost or run twice.
     */
    public final void addListener(final Runnable listener, final Executor executor) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                executor.execute(listener);
            }
        };
        synchronized (this) {
            if (!done) {
                listeners.add(task);
                return;
            }
        }
        task.run();
    }

    /**
     * Copies and clears the queue under the lock but runs the listeners outside it, so a listener
     * that adds another listener or reads isDone does not run while the lock is held.
     */
    private boolean complete(T value, Throwable throwable) {
        List<Runnable> toRun;
        synchronized (this) {
            if (done) {
                return false;
            }
            result = value;
            error = throwable;
            done = true;
            toRun = new ArrayList<Runnable>(listeners);
            listeners.clear();
        }
        for (Runnable listener : toRun) {
            listener.run();
        }
        return true;
    }
}
