package com.heyzap.common.concurrency;

import java.util.concurrent.Executor;

/** A task that is complete once someone says so. */
public final class Deferred {
    /**
     * Package-private so TaskQueue can wait on it. Future keeps the first outcome, so calling
     * complete again does nothing.
     */
    final Future<Void> done = Future.create();

    public void complete() {
        done.set(null);
    }

    /** Completes once the future is done, whatever its outcome. */
    public void completeWhenDone(Future future, Executor executor) {
        // The future's value or error is ignored. Only its completion matters.
        future.addListener(new Runnable() {
            @Override
            public void run() {
                complete();
            }
        }, executor);
    }
}
