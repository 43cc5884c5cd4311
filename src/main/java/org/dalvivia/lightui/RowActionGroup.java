/*
 * Groups row actions under one name as a sub-menu; being a row action itself, a group can nest
 * inside another group.
 */
package org.dalvivia.lightui;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions shown as a sub-menu.
 */
public class RowActionGroup extends RowAction {

    private final List<RowAction> children = new ArrayList<>();

    public RowActionGroup(String name) {
        // The name also serves as the id.
        super(name, name);
    }

    public void add(RowAction action) {
        this.children.add(action);
    }

    public List<RowAction> getChildren() {
        return this.children;
    }
}
