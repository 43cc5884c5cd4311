package org.dordanex.sql.model;

import java.util.Collection;

/**
 * One schema of the database, e.g. the common schema or a company's.
 */
public final class DBRoot extends DBStructureItem {

    private final DBSystemRoot sysRoot;
    private final SQLSchema schema;

    DBRoot(final DBSystemRoot sysRoot, final String name) {
        super(name);
        this.sysRoot = sysRoot;
        this.schema = new SQLSchema(this);
    }

    @Override
    public DBSystemRoot getDBSystemRoot() {
        return this.sysRoot;
    }

    public final SQLSchema getSchema() {
        return this.schema;
    }

    public final boolean contains(final String tableName) {
        return this.schema.getTableOrNull(tableName) != null;
    }

    /**
     * The table with the passed name.
     * 
     * @param tableName the name, e.g. "ARTICLE".
     * @return the table.
     * @throws IllegalArgumentException if this schema has no such table.
     */
    public final SQLTable getTable(final String tableName) {
        final SQLTable res = this.schema.getTableOrNull(tableName);
        if (res == null)
            throw new IllegalArgumentException("No table " + tableName + " in " + this);
        return res;
    }

    public final Collection<SQLTable> getTables() {
        return this.schema.getTables();
    }

    @Override
    public String toString() {
        return this.getName() + " of " + this.sysRoot;
    }
}
