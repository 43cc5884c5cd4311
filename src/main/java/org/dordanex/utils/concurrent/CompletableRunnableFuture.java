package org.dordanex.utils.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.RunnableFuture;

/**
 * A future that completes when its task is run, with the result of the task or the exception it
 * threw. The task runs at most once.
 * 
 * @param <V> the type of the result.
 */
public class CompletableRunnableFuture<V> extends CompletableFuture<V> implements RunnableFuture<V> {

    public static CompletableRunnableFuture<Void> create(final Runnable r) {
        return new CompletableRunnableFuture<>(() -> {
            r.run();
            return null;
        });
    }

    public static <V> CompletableRunnableFuture<V> create(final Callable<V> c) {
        return new CompletableRunnableFuture<>(c);
    }

    private final Callable<V> task;
    /**
     * Read and written only while holding this object's lock.
     */
    private boolean started = false;

    public CompletableRunnableFuture(final Callable<V> task) {
        this.task = task;
    }

    @Override
    public void run() {
        synchronized (this) {
            // Checked under the lock so that concurrent calls start the task once. isDone() also
            // skips the task after cancel() or an outside complete().
            if (this.started || this.isDone())
                return;
            this.started = true;
        }
        try {
            // The task runs outside the lock. If the future was completed meanwhile, e.g.
            // cancelled, complete() has no effect.
            this.complete(this.task.call());
        } catch (Throwable e) {
            // Throwable includes Errors; they are stored in the future, not rethrown.
            this.completeExceptionally(e);
        }
    }

    /**
     * Run the task in the current thread.
     * 
     * @return this, done.
     */
    public CompletionStage<V> runSync() {
        this.run();
        // If another thread already started run(), this returns at once, before that run finishes.
        return this;
    }
}
