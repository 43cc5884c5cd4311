package org.dalvivia.lightui.listener;

/**
 * Told the printer chosen by the user.
 */
public interface PrinterSelectionListener {

    /**
     * @param printerName the printer, <code>null</code> if the user cancelled.
     */
    void printerSelected(String printerName);
}
