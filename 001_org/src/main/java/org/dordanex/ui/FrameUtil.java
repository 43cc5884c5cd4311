package org.dordanex.ui;

import java.awt.Window;

/**
 * Helpers to show windows.
 */
public class FrameUtil {

    /**
     * Sizes the window to its content and shows it in front of the others.
     */
    public static void showPacked(final Window w) {
        w.pack();
        w.setVisible(true);
        w.toFront();
    }
}
