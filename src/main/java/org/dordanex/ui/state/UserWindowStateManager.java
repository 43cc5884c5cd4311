/*
 * Window state manager whose listener saves state once the window has closed, and deletes stored
 * state and stops auto-saving while it is closing.
 */
package org.dordanex.ui.state;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

public class UserWindowStateManager extends WindowStateManager {
    public UserWindowStateManager(Window w, File stateFile) {
        super(w, stateFile, true);
    }

    @Override
    protected WindowAdapter createListener() {
        return new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                save();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                // If the window is then disposed, windowClosed follows, and save runs after this
                // deletion.
                deleteState();

                endAutoSave();
            }
        };
    }
}
