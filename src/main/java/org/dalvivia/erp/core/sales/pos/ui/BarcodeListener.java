package org.dalvivia.erp.core.sales.pos.ui;

import java.awt.event.KeyEvent;

/**
 * Listener of a {@link BarcodeReader}.
 */
public interface BarcodeListener {

    /**
     * A whole barcode was read.
     */
    public void barcodeRead(String code);

    /**
     * A key was pressed, whether it belongs to a barcode or not.
     */
    public void keyReceived(KeyEvent keyEvent);
}
