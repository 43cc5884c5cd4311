package org.dordanex.sql.element;

import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLTable;

/**
 * What the program knows of the rows of a table.
 */
public class SQLElement {

    private final SQLTable table;

    public SQLElement(final SQLTable table) {
        this.table = table;
    }

    public final SQLTable getTable() {
        return this.table;
    }

    /**
     * The graph storing only the main row of this element: every field of the table, no linked
     * rows.
     * 
     * @return a new graph.
     */
    public SQLRowValues createMainRowGraph() {
        return new SQLRowValues(this.getTable()).putNulls(this.getTable().getFieldsName());
    }

    /**
     * Check that <code>vals</code> is a single row, not a graph.
     * 
     * @param vals the values of a row.
     * @throws IllegalArgumentException if <code>vals</code> is linked to other rows.
     */
    public final void requireSingleRow(final SQLRowValues vals) {
        if (!vals.isSingle())
            throw new IllegalArgumentException("Not a single row : " + vals);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " of " + this.table;
    }
}
