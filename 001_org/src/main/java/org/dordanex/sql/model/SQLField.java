package org.dordanex.sql.model;

import org.dordanex.sql.model.graph.Link;

/**
 * A column of a table.
 */
public final class SQLField extends DBStructureItem {

    private final SQLTable table;
    private final SQLType type;
    private final boolean nullable;
    private final String defaultValue;

    SQLField(final SQLTable table, final String name, final SQLType type, final boolean nullable, final String defaultValue) {
        super(name);
        this.table = table;
        this.type = type;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
    }

    public final SQLTable getTable() {
        return this.table;
    }

    @Override
    public final DBSystemRoot getDBSystemRoot() {
        return this.table.getDBSystemRoot();
    }

    public final SQLType getType() {
        return this.type;
    }

    public final boolean isNullable() {
        return this.nullable;
    }

    /**
     * The SQL expression of the default value.
     * 
     * @return the default, e.g. <code>false</code>, <code>null</code> if none.
     */
    public final String getDefaultValue() {
        return this.defaultValue;
    }

    public final SQLName getSQLName() {
        return new SQLName(this.table.getDBRoot().getName(), this.table.getName(), this.getName());
    }

    public final String getQuotedName() {
        return this.getSyntax().quoteIdentifier(this.getName());
    }

    /**
     * The qualified and quoted name of this field, e.g. <code>"Common"."USER_COMMON"."ID"</code>.
     * 
     * @return the name to use in SQL.
     */
    public final String getSQL() {
        return this.getSQLName().quote();
    }

    /**
     * The foreign key starting at this field.
     * 
     * @return the link, <code>null</code> if this field isn't a foreign key.
     */
    public final Link getLink() {
        return this.getDBSystemRoot().getGraph().getForeignLink(this);
    }

    /**
     * The table this field points to.
     * 
     * @return the target of the foreign key, <code>null</code> if this field isn't one.
     */
    public final SQLTable getForeignTable() {
        final Link l = this.getLink();
        return l == null ? null : l.getTarget();
    }

    @Override
    public String toString() {
        return this.getSQLName().toString();
    }
}
