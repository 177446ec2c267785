package com.heyzap.common.concurrency;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs one task at a time: each Deferred is handed out once every earlier one is complete, at once
 * when the queue is idle.
 */
public final class TaskQueue {
    private final ScheduledExecutorService executor;
    private Future<Void> last;

    public TaskQueue(ScheduledExecutorService executor) {
        this.executor = executor;
        // Starts done so that the first enqueue gets its turn at once.
        this.last = Future.create();
        this.last.set(null);
    }

    public synchronized Future<Deferred> enqueue() {
        final Deferred task = new Deferred();
        final Future<Deferred> turn = Future.create();
        if (last.isDone()) {
            turn.set(task);
        } else {
            last.addListener(new Runnable() {
                @Override
                public void run() {
                    turn.set(task);
                }
            }, executor);
        }
        // The next task waits for this one's completion, not its turn. A holder that never calls
        // complete stalls every later task.
        last = task.done;
        return turn;
    }
}
