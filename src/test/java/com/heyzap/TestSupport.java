package com.heyzap;

import android.os.Looper;

import com.heyzap.common.concurrency.Future;

import org.robolectric.Shadows;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

/** Waits for futures while the paused main looper keeps running. */
public final class TestSupport {
    /**
     * Runs the listener on whichever thread completes the future, so outcome is set without
     * another executor.
     */
    public static final Executor DIRECT = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private TestSupport() {
    }

    /** The future's value; fails when it fails or is not done within ten seconds. */
    public static <T> T await(Future<T> future) {
        final AtomicReference<Object[]> outcome = new AtomicReference<Object[]>();
        future.addListener(new Future.Listener<T>() {
            @Override
            public void onComplete(T result, Throwable error) {
                // Stored as a pair, so a null result can be told apart from a future that is not
                // done yet.
                outcome.set(new Object[]{result, error});
            }
        }, DIRECT);
        long end = System.currentTimeMillis() + 10000;
        while (outcome.get() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("future not done in time");
            }
            // Idling the paused main looper runs tasks posted to the main thread; without it,
            // futures completed there would never finish and the wait would time out.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        if (outcome.get()[1] != null) {
            throw new AssertionError("future failed", (Throwable) outcome.get()[1]);
        }
        @SuppressWarnings("unchecked")
        T result = (T) outcome.get()[0];
        return result;
    }

    /** The error the future failed with, or null when it succeeded. */
    public static Throwable awaitError(Future<?> future) {
        try {
            await(future);
            return null;
        } catch (AssertionError e) {
            // An AssertionError without a cause is the time-out, which is rethrown instead of
            // being returned as the error.
            if (e.getCause() == null) {
                throw e;
            }
            return e.getCause();
        }
    }
}
