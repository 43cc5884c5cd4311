package org.dordanex.ui;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Runs a task in the event dispatch thread at most once per period: the calls to
 * {@link #execute()} made while a run is pending are merged into that run.
 */
public class SwingThrottle {

    private final Runnable runnable;
    private final Timer timer;

    /**
     * @param ms the period, in milliseconds.
     * @param runnable the task, run in the event dispatch thread.
     */
    public SwingThrottle(int ms, Runnable runnable) {
        this.runnable = runnable;
        // A Swing Timer fires in the event dispatch thread.
        this.timer = new Timer(ms, e -> this.runnable.run());
        this.timer.setRepeats(false);
    }

    /**
     * Run the task at the end of the period, unless a run is already pending.
     */
    public void execute() {
        // The pending run is not postponed: with a 200 ms period, calls at 0, 50 and 150 ms give
        // one run at 200 ms.
        if (!this.timer.isRunning()) {
            this.timer.start();
        }
    }

    /**
     * Run the task now, cancelling the pending run if any.
     */
    public void executeNow() {
        this.timer.stop();
        if (SwingUtilities.isEventDispatchThread()) {
            this.runnable.run();
        } else {
            // Off the event dispatch thread the run comes later, while isRunning() is already
            // false.
            SwingUtilities.invokeLater(this.runnable);
        }
    }

    /**
     * @return <code>true</code> if a run is pending.
     */
    public boolean isRunning() {
        return this.timer.isRunning();
    }
}
