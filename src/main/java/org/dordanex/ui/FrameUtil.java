package org.dordanex.ui;

import java.awt.Window;

/**
 * Helpers to show windows.
 */
public class FrameUtil {

    /**
     * Sizes the window to its content, centres it on the screen and shows it in front of the
     * others.
     */
    public static void showPacked(final Window w) {
        w.pack();
        // This comes after pack() so that the centring uses the final size; null means the screen.
        w.setLocationRelativeTo(null);
        w.setVisible(true);
        w.toFront();
    }
}
