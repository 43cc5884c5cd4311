package org.dordanex.utils.cc;

import java.util.function.Supplier;

/**
 * Closures of no argument and no result.
 */
public interface IRunnable {

    /**
     * Adapt a runnable to a supplier of no value, e.g. for
     * {@link java.util.concurrent.CompletableFuture#supplyAsync(Supplier)}.
     * 
     * @param r the runnable.
     * @return a supplier that runs r and returns <code>null</code>.
     */
    static Supplier<Void> fromRunnable(final Runnable r) {
        // Exceptions from r propagate unchanged; the null result completes a Supplier<Void>.
        return () -> {
            r.run();
            return null;
        };
    }
}
