package com.heyzap.common.concurrency;

import java.util.concurrent.Executor;

public final class FutureUtils {

    /**
     * Runs the listener on the thread that completes the future, or on the caller's thread when
     * the future is already done.
     */
    static final Executor DIRECT = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private FutureUtils() {
    }

    /** Runs onResult with the outcome of the previous future once it is done. */
    public abstract static class Callback implements Future.Listener<Object> {

        protected Callback(Future previous) {
            // When previous is already done, onResult runs here, before the subclass constructor
            // has finished.
            previous.addListener(this, DIRECT);
        }

        @Override
        public final void onComplete(Object result, Throwable error) {
            // A Throwable that is not an Exception, such as an Error, is wrapped, so onResult gets
            // an Exception or null.
            onResult(result, error == null || error instanceof Exception ? (Exception) error : new Exception(error));
        }

        public abstract void onResult(Object result, Exception cause);
    }

    /** The handle fires when the timeout future completes. */
    public static TimeoutHandle chain(Future timeoutFuture, final TimeoutHandle handle) {
        Futures.forward((Future<Void>) timeoutFuture, handle.fired, DIRECT);
        return handle;
    }
}
