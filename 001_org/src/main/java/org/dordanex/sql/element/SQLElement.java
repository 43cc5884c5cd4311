package org.dordanex.sql.element;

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

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " of " + this.table;
    }
}
