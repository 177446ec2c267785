/*
 * Static helpers over Future: joining a list of futures into one, reading an outcome without
 * waiting, and copying one future's outcome to another.
 */
package com.heyzap.common.concurrency;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public final class Futures {

    private Futures() {
    }

    /** Completes once every future of the list is done, whatever their outcomes. */
    public static Future<Void> allOf(List<? extends Future<?>> futures, Executor executor) {
        final Future<Void> all = Future.create();
        // The counter starts at the list size and each listener takes one off. With three futures,
        // the third completion, in any order, takes it to 0 and completes the result. An empty
        // list never gets a listener, hence the direct set below.
        final AtomicInteger remaining = new AtomicInteger(futures.size());
        if (futures.isEmpty()) {
            all.set(null);
        }
        for (Future<?> future : futures) {
            future.addListener(new Runnable() {
                @Override
                public void run() {
                    if (remaining.decrementAndGet() == 0) {
                        all.set(null);
                    }
                }
            }, executor);
        }
        return all;
    }

    /** The future's value when it succeeded, otherwise the default. */
    public static <T> T getOrDefault(Future<T> future, T defaultValue) {
        // Locks on the future itself, the monitor its completion uses, so done, error and result
        // are read as one consistent outcome; a pending or failed future yields the default.
        synchronized (future) {
            if (future.isDone() && future.error == null) {
                return future.result;
            }
        }
        return defaultValue;
    }

    /** Hands the outcome of one future on to another. */
    public static <T> void forward(final Future<T> from, final Future<T> to, Executor executor) {
        from.addListener(new Future.Listener<T>() {
            @Override
            public void onComplete(T result, Throwable error) {
                if (error != null) {
                    to.setException(error);
                } else {
                    to.set(result);
                }
            }
        }, executor);
    }
}
