package org.dalvivia.lightui;

import java.util.Collections;

import org.dalvivia.lightui.listener.ActionEvent;
import org.dalvivia.lightui.listener.ActionListener;

/**
 * An item of a popup menu. Its listener gets an event whose source is this item and whose
 * element is the one the menu was opened on.
 */
public class MenuItem {

    private final String id;
    private final String label;
    private final ActionListener listener;

    /**
     * Create an item whose id is its label.
     */
    public MenuItem(String label, ActionListener listener) {
        // Two items with the same label get the same id.
        this(label, label, listener);
    }

    public MenuItem(String id, String label, ActionListener listener) {
        this.id = id;
        this.label = label;
        this.listener = listener;
    }

    public String getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * The user chose this item.
     * 
     * @param element the element the menu was opened on.
     */
    public void actionPerformed(LightUIElement element) {
        // An item without a listener does nothing when chosen.
        if (this.listener != null) {
            // element must not be null: its context is read for the event.
            this.listener.actionPerformed(new ActionEvent(element.getContext(), this, "menu-item-pressed", Collections.emptyList(), element));
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + this.id + " '" + this.label + "'";
    }
}
