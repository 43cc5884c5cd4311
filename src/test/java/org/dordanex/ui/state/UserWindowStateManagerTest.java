/*
 * Checks that a UserWindowStateManager attached to a frame writes the frame's bounds to a
 * properties file when the window closes. A second manager on a new frame then loads those bounds
 * back from the file. Every Swing call runs on the event thread through invokeAndWait, and the
 * test is skipped without a display.
 */
package org.dordanex.ui.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class UserWindowStateManagerTest {

    @Test
    public void closedWindowBoundsAreRestoredOnANewWindow() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        final File f = File.createTempFile("window", ".properties");
        // The temporary file is deleted at once, so that f.exists later proves the manager wrote
        // it.
        f.delete();
        final Rectangle bounds = new Rectangle(140, 90, 420, 310);
        SwingUtilities.invokeAndWait(() -> {
            final JFrame frame = new JFrame("first");
            new UserWindowStateManager(frame, f);
            frame.setBounds(bounds);
            frame.setVisible(true);
            frame.dispose();
        });
        // windowClosed is queued by dispose()
        SwingUtilities.invokeAndWait(() -> {
        });
        try {
            assertTrue(f.exists());
            // A one-element array carries the bounds out of the lambda, which cannot assign a
            // local variable.
            final Rectangle[] restored = new Rectangle[1];
            SwingUtilities.invokeAndWait(() -> {
                final JFrame frame = new JFrame("second");
                // loadState returns true when it found saved state in the file.
                assertTrue(new UserWindowStateManager(frame, f).loadState());
                restored[0] = frame.getBounds();
                frame.dispose();
            });
            assertEquals(bounds, restored[0]);
        } finally {
            f.delete();
        }
    }
}
