/*
 * Builds a tree node with a label shown as its text, a value and a list of sub-items. Nesting
 * comes from adding items to items, and the open flag tells whether the sub-items are shown.
 */
package org.dalvivia.lightui;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of a {@link LightUITree} : a label, a value and sub-items.
 */
public class LightUITreeItem {

    private final String label;
    private final String value;
    /**
     * The list itself is returned by getItems, so adding through it also changes this item.
     */
    private final List<LightUITreeItem> items = new ArrayList<>();
    /**
     * Starts false, so a new item is shown collapsed.
     */
    private boolean open;

    public LightUITreeItem(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public void addItem(LightUITreeItem item) {
        this.items.add(item);
    }

    public List<LightUITreeItem> getItems() {
        return this.items;
    }

    public boolean hasItems() {
        return !this.items.isEmpty();
    }

    public String getLabel() {
        return this.label;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * @return <code>true</code> if the sub-items are shown.
     */
    public boolean isOpen() {
        return this.open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
