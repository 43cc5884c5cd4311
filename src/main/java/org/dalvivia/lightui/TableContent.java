/*
 * Holds the rows of a table in a list kept by reference, so the count and the index lookup follow
 * later changes to that list.
 */
package org.dalvivia.lightui;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a table.
 */
public class TableContent {

    private List<Row> rows;

    public TableContent() {
        this(new ArrayList<>());
    }

    public TableContent(List<Row> rows) {
        this.rows = rows;
    }

    public int getRowsCount() {
        return this.rows.size();
    }

    public Row getRow(int index) {
        // An index outside 0 to count minus one throws, as List.get does.
        return this.rows.get(index);
    }

    public List<Row> getRows() {
        return this.rows;
    }

    public void setRows(List<Row> rows) {
        this.rows = rows;
    }
}
