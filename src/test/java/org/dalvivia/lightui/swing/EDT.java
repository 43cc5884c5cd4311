package org.dalvivia.lightui.swing;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * Runs test code on the event dispatch thread.
 */
final class EDT {

    /**
     * Blocks until the callable has run on the event dispatch thread, then rethrows its exception
     * here. Must not be called from that thread, where invokeAndWait throws. Errors such as failed
     * assertions are not caught and come back wrapped by invokeAndWait.
     */
    static <T> T onEDT(final Callable<T> c) throws Exception {
        final AtomicReference<T> res = new AtomicReference<>();
        final AtomicReference<Exception> exn = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                res.set(c.call());
            } catch (Exception e) {
                exn.set(e);
            }
        });
        if (exn.get() != null)
            throw exn.get();
        return res.get();
    }

    /**
     * Waits until a condition, checked on the event dispatch thread, holds (user actions are
     * performed in the background).
     */
    static void waitFor(final BooleanSupplier cond) throws Exception {
        // Polls every 20 ms for up to 10 s; each check runs on the event dispatch thread, so it
        // sees the state after pending events.
        final long end = System.currentTimeMillis() + 10000;
        while (!onEDT(cond::getAsBoolean)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
