package org.dordanex.ui;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public class SwingThreadUtils {

    /**
     * Run r in the event dispatch thread and wait for it to end. In the event dispatch thread r is
     * run directly.
     * 
     * @param r what to run.
     * @throws InvocationTargetException if r throws an exception.
     * @throws InterruptedException if the current thread is interrupted while waiting.
     */
    public static void run(final Runnable r) throws InvocationTargetException, InterruptedException {
        if (SwingUtilities.isEventDispatchThread()) {
            // invokeAndWait() throws an Error when called from the event dispatch thread. In this
            // thread an exception of r is thrown as is, not wrapped.
            r.run();
        } else {
            SwingUtilities.invokeAndWait(r);
        }
    }

    /**
     * Keep popups and combos from grabbing the X display, so that stopping at a breakpoint while a
     * popup is open does not freeze the desktop. Must be called before any popup is shown.
     */
    public static void preventDebugFreeze() {
        System.setProperty("sun.awt.disablegrab", "true");
    }
}
