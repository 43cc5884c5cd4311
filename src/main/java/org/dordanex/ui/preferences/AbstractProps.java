package org.dordanex.ui.preferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Preferences kept in a properties file. The file is read on first access and written at each
 * change.
 */
public abstract class AbstractProps {

    /**
     * Null until the first read; set once, then changed only in place under this object's lock.
     */
    private Properties props;

    /**
     * The file of these preferences.
     * 
     * @return the path of the file.
     */
    protected abstract String getPropsFileName();

    /**
     * Loads lazily; a missing file gives empty preferences. A failed read leaves props null, so
     * the next access tries the file again.
     */
    private synchronized Properties getProps() {
        if (this.props == null) {
            final Properties p = new Properties();
            final File f = new File(getPropsFileName());
            if (f.exists()) {
                try (final InputStream in = Files.newInputStream(f.toPath())) {
                    p.load(in);
                } catch (IOException e) {
                    throw new UncheckedIOException("Couldn't read " + f.getAbsolutePath(), e);
                }
            }
            this.props = p;
        }
        return this.props;
    }

    /**
     * The value of a preference.
     * 
     * @param name the name of the preference.
     * @return its value, <code>null</code> if not set.
     */
    public synchronized String getProperty(String name) {
        return this.getProps().getProperty(name);
    }

    /**
     * Changes a preference and writes the file.
     * 
     * @param name the name of the preference.
     * @param value its new value, <code>null</code> to remove it.
     */
    public synchronized void setProperty(String name, String value) {
        // Properties refuses null values, so null stands for removal.
        if (value == null)
            this.getProps().remove(name);
        else
            this.getProps().setProperty(name, value);
        // The whole file is rewritten on every change, not only the changed entry.
        this.store();
    }

    /**
     * Called only from setProperty, so it runs under the same lock as the change it writes.
     */
    private void store() {
        final File f = new File(getPropsFileName());
        try {
            // The file may sit in a folder not created yet.
            final File dir = f.getAbsoluteFile().getParentFile();
            if (dir != null)
                Files.createDirectories(dir.toPath());
            try (final OutputStream out = Files.newOutputStream(f.toPath())) {
                // The simple class name is written as the header comment of the file.
                this.getProps().store(out, this.getClass().getSimpleName());
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Couldn't write " + f.getAbsolutePath(), e);
        }
    }
}
