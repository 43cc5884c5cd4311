package org.dalvivia.lightui;

/**
 * Listens to the mouse on an element. Implement only the needed methods.
 */
public interface MouseListener {

    /**
     * Each method defaults to a no-op, so implementers override only the events they handle.
     */
    default void mouseClicked(MouseEvent e) {
    }

    default void mousePressed(MouseEvent e) {
    }

    default void mouseReleased(MouseEvent e) {
    }
}
