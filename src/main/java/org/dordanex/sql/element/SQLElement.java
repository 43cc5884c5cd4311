package org.dordanex.sql.element;

import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLTable;

/**
 * What the program knows of the rows of a table.
 */
public class SQLElement {

    /**
     * The table is required: the one-argument constructor calls getName() on it before anything is
     * stored.
     */
    private final SQLTable table;
    private final String pluralName;

    public SQLElement(final SQLTable table) {
        // The plural name defaults to the table name, so getPluralName() never returns a name the
        // caller didn't give unless none was given.
        this(table, table.getName());
    }

    /**
     * An element with a name.
     * 
     * @param table the table of the rows.
     * @param pluralName what the user calls the rows, e.g. "commandes fournisseur".
     */
    public SQLElement(final SQLTable table, final String pluralName) {
        this.table = table;
        this.pluralName = pluralName;
    }

    public final SQLTable getTable() {
        return this.table;
    }

    /**
     * What the user calls the rows.
     * 
     * @return the name given at creation, else the name of the table.
     */
    public final String getPluralName() {
        return this.pluralName;
    }

    /**
     * The graph storing only the main row of this element: every field of the table, no linked
     * rows.
     * 
     * @return a new graph.
     */
    public SQLRowValues createMainRowGraph() {
        // Every field of the table is set to null, which makes the graph list all fields while
        // linking no other row.
        return new SQLRowValues(this.getTable()).putNulls(this.getTable().getFieldsName());
    }

    /**
     * Check that <code>vals</code> is a single row, not a graph.
     * 
     * @param vals the values of a row.
     * @throws IllegalArgumentException if <code>vals</code> is linked to other rows.
     */
    public final void requireSingleRow(final SQLRowValues vals) {
        // isSingle() is false as soon as the row is linked to any other row, whichever direction
        // the link goes.
        if (!vals.isSingle())
            throw new IllegalArgumentException("Not a single row : " + vals);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " of " + this.table;
    }
}
