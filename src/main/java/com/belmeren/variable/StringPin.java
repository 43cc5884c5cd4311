package com.belmeren.variable;

import com.belmeren.DataPin;
import com.belmeren.Node;

/**
 * Data pin carrying a String.
 */
public class StringPin extends DataPin {

    /**
     * Overrides no conversion, so values go through DataPin's own handling.
     */
    public StringPin(Node node, String name, PinMode mode) {
        super(node, name, mode);
    }
}
