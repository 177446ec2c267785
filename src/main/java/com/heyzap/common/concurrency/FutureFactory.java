/*
 * Subclasses put their work in runTask, and run only hands it to the scheduled executor. runTask
 * therefore runs on that executor's thread, and each call to run queues one more execution.
 */
package com.heyzap.common.concurrency;

import java.util.concurrent.ScheduledExecutorService;

/** Runs runTask on the executor. */
public abstract class FutureFactory {
    private final ScheduledExecutorService executor;

    public FutureFactory(FutureFactoryOptions options, ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public abstract void runTask();

    public final void run() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runTask();
            }
        });
    }

    public static class FutureFactoryOptions {
    }
}
