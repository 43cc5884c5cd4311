/*
 * Writes one value through DefaultProps and one through PrinterProps, then reads them back through
 * new instances. This checks that each class stores its values in a file of its own under a
 * Configuration directory relative to the working directory. The finally block deletes both files,
 * and the directory only when the test created it.
 */
package org.dordanex.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

public class PropsTest {

    @Test
    public void propsStoreValuesInTheirFile() throws Exception {
        final File dir = new File("Configuration");
        // This is recorded before anything is written, so the finally block never removes a
        // directory that was already there.
        final boolean dirExisted = dir.exists();
        final File pref = new File(dir, "Pref.properties");
        final File printer = new File(dir, "Printer.properties");
        try {
            new DefaultProps().setProperty("lastUser", "marie");
            new PrinterProps().setProperty("printer", "Laser 2");
            // new instances read the files again
            assertEquals("marie", new DefaultProps().getProperty("lastUser"));
            assertEquals("Laser 2", new PrinterProps().getProperty("printer"));
            // DefaultProps does not see the key stored by PrinterProps, which shows the two files
            // are separate.
            assertNull(new DefaultProps().getProperty("printer"));
        } finally {
            pref.delete();
            printer.delete();
            if (!dirExisted)
                dir.delete();
        }
    }
}
