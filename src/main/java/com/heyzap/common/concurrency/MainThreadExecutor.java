package com.heyzap.common.concurrency;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The library's main-thread executor: each task is posted to the main looper. */
public class MainThreadExecutor extends ThreadPoolExecutor {

    public MainThreadExecutor() {
        // These pool settings never take effect, because execute below does not use the pool.
        super(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    @Override
    public void execute(Runnable command) {
        // Posts rather than runs inline, so the task runs later on the main thread even when
        // called from it.
        new Handler(Looper.getMainLooper()).post(command);
    }
}
