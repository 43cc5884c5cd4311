package org.dalvivia.erp.core.sales.pos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.junit.Test;

public class BarcodeReaderTest {

    private final JPanel source = new JPanel();
    /**
     * With these settings, the tests below expect keys 10 ms apart to form a scan. They expect no
     * scan for keys 200 ms apart, a 500 ms pause before Enter, or a two-character code.
     */
    private final BarcodeReader reader = new BarcodeReader(50, 3);
    private final List<String> codes = new ArrayList<String>();
    private int keys = 0;

    public BarcodeReaderTest() {
        this.reader.addBarcodeListener(new BarcodeListener() {
            @Override
            public void barcodeRead(String code) {
                BarcodeReaderTest.this.codes.add(code);
            }

            @Override
            public void keyReceived(KeyEvent keyEvent) {
                // Called for every key, whether or not it is part of a scan.
                BarcodeReaderTest.this.keys++;
            }
        });
    }

    /**
     * Types the text as the keyboard sends it, one key every <code>delay</code> ms, then Enter
     * <code>enterDelay</code> ms after the last key.
     * 
     * @return whether the Enter was kept from the focused component.
     */
    private boolean type(long start, int delay, String text, int enterDelay) {
        long when = start;
        for (char c : text.toCharArray()) {
            this.reader.dispatchKeyEvent(new KeyEvent(this.source, KeyEvent.KEY_PRESSED, when, 0, KeyEvent.getExtendedKeyCodeForChar(c), c));
            this.reader.dispatchKeyEvent(new KeyEvent(this.source, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, c));
            when += delay;
        }
        // when is already one delay past the last key, so that delay is taken back. With start
        // 1000, delay 10 and five keys, the last key is at 1040 and Enter at 1040 + enterDelay.
        return this.reader.dispatchKeyEvent(new KeyEvent(this.source, KeyEvent.KEY_PRESSED, when - delay + enterDelay, 0, KeyEvent.VK_ENTER, '\n'));
    }

    @Test
    public void fastSequenceAndEnterIsOneBarcode() {
        assertTrue(type(1000, 10, "PREP00042", 10));
        assertEquals(List.of("PREP00042"), this.codes);
        // One per key, the nine characters and Enter, not one per event.
        assertEquals(10, this.keys);
    }

    @Test
    public void slowTypingShortCodesAndPausesAreNoBarcode() {
        // a person typing
        assertFalse(type(1000, 200, "PREP1", 200));
        // too short
        assertFalse(type(5000, 10, "AB", 10));
        // a pause before Enter
        assertFalse(type(7000, 10, "PREP2", 500));
        // a key typed long before a scan isn't part of it
        this.reader.dispatchKeyEvent(new KeyEvent(this.source, KeyEvent.KEY_TYPED, 9000, 0, KeyEvent.VK_UNDEFINED, 'X'));
        // The scan starts 500 ms after the X, so the X is not prefixed to the code.
        assertTrue(type(9500, 10, "PREP3", 10));
        // The refused sequences gave no code.
        assertEquals(List.of("PREP3"), this.codes);
    }
}
