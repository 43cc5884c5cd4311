package org.dalvivia.erp.core.sales.pos.ui;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader for keyboard-wedge scanners, which type the code followed by Enter. Keys typed within
 * <code>maxInterKeyDelay</code> ms of each other form one sequence; Enter closes it and, if it
 * holds at least <code>minLength</code> characters, it is one barcode. Slower typing starts the
 * sequence again, so a person at the keyboard does not produce barcodes.
 */
public class BarcodeReader implements KeyEventDispatcher {

    private final int maxInterKeyDelay;
    private final int minLength;
    private final List<BarcodeListener> listeners = new ArrayList<BarcodeListener>();
    private final StringBuilder buffer = new StringBuilder();
    private long lastKeyTime = 0;

    public BarcodeReader(int maxInterKeyDelay, int minLength) {
        this.maxInterKeyDelay = maxInterKeyDelay;
        this.minLength = minLength;
    }

    /**
     * Starts listening to the keys of every window of the application.
     */
    public void start() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
    }

    public synchronized void addBarcodeListener(BarcodeListener l) {
        this.listeners.add(l);
    }

    public synchronized void removeBarcodeListener(BarcodeListener l) {
        this.listeners.remove(l);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getID() == KeyEvent.KEY_PRESSED) {
            for (BarcodeListener l : getListeners()) {
                l.keyReceived(e);
            }
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                // The Enter must also follow the last character within maxInterKeyDelay. With 50
                // ms, a last key at 1000 and an Enter at 1040 is fast, but an Enter at 1060 is
                // not.
                final boolean fast = e.getWhen() - this.lastKeyTime <= this.maxInterKeyDelay;
                final String code = this.buffer.toString();
                // The buffer is emptied on every Enter, whether it made a barcode or not, so the
                // next sequence starts empty.
                this.buffer.setLength(0);
                if (fast && code.length() >= this.minLength) {
                    for (BarcodeListener l : getListeners()) {
                        l.barcodeRead(code);
                    }
                    // the Enter of a barcode is not a key for the focused component
                    return true;
                }
            }
        } else if (e.getID() == KeyEvent.KEY_TYPED) {
            final char c = e.getKeyChar();
            // Control characters, the Enter included, never enter the buffer.
            if (c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c)) {
                // A gap longer than maxInterKeyDelay drops what was typed before, so only the last
                // fast run can become a barcode.
                if (e.getWhen() - this.lastKeyTime > this.maxInterKeyDelay) {
                    this.buffer.setLength(0);
                }
                this.buffer.append(c);
                this.lastKeyTime = e.getWhen();
            }
        }
        // Keys that close no barcode still reach the focused component.
        return false;
    }

    private synchronized List<BarcodeListener> getListeners() {
        // Listeners get a copy, so one may remove itself while being notified, as the waiting
        // panel does when a scan starts picking.
        return new ArrayList<BarcodeListener>(this.listeners);
    }
}
