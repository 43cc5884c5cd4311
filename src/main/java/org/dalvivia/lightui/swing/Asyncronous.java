package org.dalvivia.lightui.swing;

/**
 * A component that sends the values typed by the user later than they are typed.
 */
public interface Asyncronous {

    /**
     * Send now the value not yet sent, if any.
     */
    void flushAndSync();
}
