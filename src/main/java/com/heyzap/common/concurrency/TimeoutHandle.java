package com.heyzap.common.concurrency;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

/** Fails the futures attached to it when its timeout fires, unless it was released first. */
public final class TimeoutHandle {
    final Future<Void> fired = Future.create();
    /**
     * Volatile because release and the firing listener may run on different threads.
     */
    private volatile boolean released = false;

    public void attach(final Future future, Executor executor) {
        fired.addListener(new Runnable() {
            @Override
            public void run() {
                // Read when the timeout fires. Releasing before then leaves every attached future
                // alone.
                if (!released) {
                    future.setException(new TimeoutException());
                }
            }
        }, executor);
    }

    public void release() {
        released = true;
    }
}
