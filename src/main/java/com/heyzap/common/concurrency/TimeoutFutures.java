package com.heyzap.common.concurrency;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class TimeoutFutures {

    private TimeoutFutures() {
    }

    /** Fails the future with a TimeoutException when it is not done in time, and returns it. */
    public static <T> Future<T> future(final Future<T> future, ScheduledExecutorService executor, long timeout, TimeUnit unit) {
        // The timer is not cancelled. If the future finishes first, the later setException does
        // nothing.
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                future.setException(new TimeoutException());
            }
        }, timeout, unit);
        return future;
    }
}
