/*
 * Holds a fixed list row: a numeric id, matching the ids kept for the selection, and a label that
 * toString returns as the row text.
 */
package org.dalvivia.lightui;

/**
 * A row of a {@link LightUIList}.
 */
public class LightUIListRow {

    private final long id;
    private final String label;

    public LightUIListRow(long id, String label) {
        this.id = id;
        this.label = label;
    }

    public long getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
