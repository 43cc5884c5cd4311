package org.dordanex.ui.state;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Keeps the bounds of a window in a file, to give them back to the window the next time it is
 * opened. Subclasses choose when the state is saved with {@link #createListener()}.
 */
public abstract class WindowStateManager {

    /**
     * Keys of the state file.
     */
    private static final String X = "x", Y = "y", WIDTH = "width", HEIGHT = "height", MAXIMIZED = "maximized";

    private final Window window;
    private final File file;
    private ComponentListener autoSaveListener;

    /**
     * Creates a manager and starts listening to the window.
     * 
     * @param w the window.
     * @param f the file of the state.
     * @param autoSave <code>true</code> to save each time the window is moved or resized, until
     *        {@link #endAutoSave()}.
     */
    public WindowStateManager(Window w, File f, boolean autoSave) {
        this.window = w;
        this.file = f;
        // Runs from this constructor, so a subclass's createListener sees its own fields still
        // unset.
        this.window.addWindowListener(this.createListener());
        if (autoSave) {
            // Saves at every move or resize event, so a drag writes the file many times. An
            // IOException comes out of the listener as an UncheckedIOException.
            this.autoSaveListener = new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    save();
                }

                @Override
                public void componentMoved(ComponentEvent e) {
                    save();
                }
            };
            this.window.addComponentListener(this.autoSaveListener);
        }
    }

    /**
     * The listener added to the window, that calls {@link #save()} or {@link #deleteState()}.
     * 
     * @return a new listener.
     */
    protected abstract WindowAdapter createListener();

    /**
     * Writes the bounds of the window to the file.
     */
    public void save() {
        final Properties props = new Properties();
        // Maximized only when both directions are; a window maximized in one direction is saved as
        // not maximized.
        final boolean maximized = this.window instanceof Frame && (((Frame) this.window).getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
        final Rectangle bounds = this.window.getBounds();
        props.setProperty(X, String.valueOf(bounds.x));
        props.setProperty(Y, String.valueOf(bounds.y));
        props.setProperty(WIDTH, String.valueOf(bounds.width));
        props.setProperty(HEIGHT, String.valueOf(bounds.height));
        props.setProperty(MAXIMIZED, String.valueOf(maximized));
        try {
            final File dir = this.file.getAbsoluteFile().getParentFile();
            if (dir != null)
                Files.createDirectories(dir.toPath());
            try (final OutputStream out = Files.newOutputStream(this.file.toPath())) {
                props.store(out, "Window state");
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Couldn't save the state of the window to " + this.file.getAbsolutePath(), e);
        }
    }

    /**
     * Gives the window the bounds of the file.
     * 
     * @return <code>false</code> if there was no state to load.
     */
    public boolean loadState() {
        if (!this.file.exists())
            return false;
        final Properties props = new Properties();
        try (final InputStream in = Files.newInputStream(this.file.toPath())) {
            props.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Couldn't load the state of the window from " + this.file.getAbsolutePath(), e);
        }
        // A missing size reads as 0 and is refused below without touching the window. A
        // non-numeric value throws NumberFormatException.
        final int width = Integer.parseInt(props.getProperty(WIDTH, "0"));
        final int height = Integer.parseInt(props.getProperty(HEIGHT, "0"));
        if (width <= 0 || height <= 0)
            return false;
        this.window.setBounds(Integer.parseInt(props.getProperty(X, "0")), Integer.parseInt(props.getProperty(Y, "0")), width, height);
        // A missing flag reads as false. OR keeps the other state bits of the frame.
        if (this.window instanceof Frame && Boolean.parseBoolean(props.getProperty(MAXIMIZED)))
            ((Frame) this.window).setExtendedState(((Frame) this.window).getExtendedState() | Frame.MAXIMIZED_BOTH);
        return true;
    }

    /**
     * Deletes the file.
     */
    public void deleteState() {
        try {
            // No file is not an error.
            Files.deleteIfExists(this.file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException("Couldn't delete " + this.file.getAbsolutePath(), e);
        }
    }

    /**
     * Stops saving each time the window is moved or resized.
     */
    public void endAutoSave() {
        // Does nothing when auto-save was never started or is already ended.
        if (this.autoSaveListener != null) {
            this.window.removeComponentListener(this.autoSaveListener);
            this.autoSaveListener = null;
        }
    }
}
