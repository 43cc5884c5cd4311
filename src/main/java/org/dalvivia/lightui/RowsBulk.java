package org.dalvivia.lightui;

import java.util.List;

/**
 * Consecutive rows of a table : the rows from offset, among total rows.
 */
public class RowsBulk {

    private final List<Row> rows;
    private final int offset;
    private final int total;
    private final boolean remove;

    /**
     * @param rows the rows.
     * @param offset the index of the first row in the table.
     * @param total the number of rows of the table.
     * @param remove <code>true</code> if the rows are to be removed rather than set.
     */
    public RowsBulk(List<Row> rows, int offset, int total, boolean remove) {
        // The list is held as given, and offset and total are not checked against its size. For
        // example, 50 rows at offset 100 of 1000 cover table rows 100 to 149.
        this.rows = rows;
        this.offset = offset;
        this.total = total;
        this.remove = remove;
    }

    public List<Row> getRows() {
        return this.rows;
    }

    public int getOffset() {
        return this.offset;
    }

    public int getTotal() {
        return this.total;
    }

    public boolean isRemove() {
        return this.remove;
    }

    @Override
    public String toString() {
        return "RowsBulk " + this.rows.size() + " rows from " + this.offset + " of " + this.total;
    }
}
