package org.dalvivia.lightui;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu, or a sub-menu when added to a menu. A <code>null</code> item is a separator.
 */
public class Menu extends MenuItem {

    private final List<MenuItem> items = new ArrayList<>();

    public Menu() {
        // The menu has a null id, a null label and no listener, so choosing it fires nothing.
        super(null, null);
    }

    public void add(MenuItem item) {
        // A null item is shown as a separator.
        this.items.add(item);
    }

    public List<MenuItem> getItems() {
        return this.items;
    }
}
