package org.dalvivia.lightui.swing.demo;

import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.swing.SwingUIContext;

/**
 * Shows the frames of the demos.
 */
public class LightUIFrameDemo {

    /**
     * Show a frame through a new context with the FlatLaf look and feel.
     * 
     * @param f the frame.
     */
    public static void showFrame(final LightUIFrame f) {
        final SwingUIContext context = new SwingUIContext();
        context.setupFlat();
        showFrame(context, f);
    }

    /**
     * Show a frame and wait until it is shown : the window then keeps the program running once its
     * main thread ends (the threads of the context don't).
     * 
     * @param context the context.
     * @param f the frame, if modal this waits until it is closed.
     */
    public static void showFrame(final SwingUIContext context, final LightUIFrame f) {
        // join blocks until the frame is shown, or closed if modal; without it main could end
        // before the window exists to keep the program alive.
        context.showFrame(f).toCompletableFuture().join();
    }
}
