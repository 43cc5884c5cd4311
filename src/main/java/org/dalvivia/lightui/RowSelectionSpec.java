/*
 * Holds the selected row ids of a table. The no-argument constructor starts with an empty mutable
 * list, and any list given or set is kept as is, not copied.
 */
package org.dalvivia.lightui;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids of the selected rows of a table.
 */
public class RowSelectionSpec {

    private List<Integer> ids;

    public RowSelectionSpec() {
        this(new ArrayList<>());
    }

    public RowSelectionSpec(List<Integer> ids) {
        this.ids = ids;
    }

    public List<Integer> getIds() {
        return this.ids;
    }

    public void setIds(List<Integer> ids) {
        this.ids = ids;
    }

    @Override
    public String toString() {
        return "RowSelectionSpec " + this.ids;
    }
}
