package org.dalvivia.lightui;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree of items. The value of the selected item is the string value.
 */
public class LightUITree extends LightUIElement {

    private static final long serialVersionUID = 1L;

    private final List<LightUITreeItem> items = new ArrayList<>();
    /**
     * Not used by any code in this class other than its getter and setter.
     */
    private String title;

    public LightUITree(String id) {
        super(id);
        this.setType(TYPE_TREE);
    }

    public void addItem(LightUITreeItem item) {
        this.items.add(item);
    }

    public List<LightUITreeItem> getItems() {
        return this.items;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return <code>true</code> if the user can search the items.
     */
    public boolean isSearchable() {
        // Always true: every tree can be searched.
        return true;
    }

    /**
     * This is the value of the chosen LightUITreeItem, not its label.
     */
    public String getSelectedItemValue() {
        return this.getStringValue();
    }
}
