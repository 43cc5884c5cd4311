/*
 * Declares a check and a handler for files dropped onto components.
 */
package org.dordanex.sql.view;

import java.awt.Component;
import java.io.File;

public interface FileDropHandler {

    public boolean canHandle(File file);

    public boolean handle(File file, Component parent);
}
