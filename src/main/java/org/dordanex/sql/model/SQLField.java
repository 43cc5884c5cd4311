package org.dordanex.sql.model;

import org.dordanex.sql.model.graph.SQLKey;

import org.apache.commons.dbutils.handlers.MapHandler;

import java.util.Map;

import org.dordanex.sql.model.graph.Link;

/**
 * A column of a table.
 */
public final class SQLField extends DBStructureItem<SQLField> {

    /**
     * The properties of a column that a change can set.
     */
    public static enum Properties {
        /**
         * The change properties of a column; only name is missing, compared with
         * SQLFieldPropertyValues.Property.
         */
        TYPE, DEFAULT, NULLABLE
    }

    private final SQLTable table;
    private final SQLType type;
    private final boolean nullable;
    private final String defaultValue;

    /**
     * Package-private, so fields are built inside this package; all properties are fixed at
     * creation.
     */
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
        // Always three items, root, table and field, e.g. [Common, USER_COMMON, ID].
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

    /**
     * Filled once by getCatalogInfo under the lock of this field; null means not read yet.
     */
    private Map<String, Object> catalogInfo;

    // the declared type and identity flag, which JDBC metadata doesn't give
    private synchronized Map<String, Object> getCatalogInfo() {
        if (this.catalogInfo == null) {
            // The quoted qualified table name is cast to its OID by regclass, so quoting keeps its
            // case. format_type keeps modifiers, e.g. varchar(64). attidentity is empty for a
            // column that isn't an identity. MapHandler gives the first row, or null if none.
            this.catalogInfo = this.getDBSystemRoot().getDataSource().execute(
                    "SELECT format_type(a.atttypid, a.atttypmod) as \"TYPE\", a.attidentity <> '' as \"IDENTITY\" FROM pg_attribute a WHERE a.attrelid = ?::regclass and a.attname = ?",
                    new MapHandler(), this.table.getSQL(), this.getName());
            // A missing column isn't cached, so each later call queries again and throws again.
            if (this.catalogInfo == null)
                throw new IllegalStateException("No " + this + " in the database");
        }
        return this.catalogInfo;
    }

    @Override
    public final DBRoot getDBRoot() {
        return this.table.getDBRoot();
    }

    /**
     * The type as declared, e.g. <code>timestamp(6) with time zone</code>.
     * 
     * @return the declared type.
     */
    public final String getTypeDecl() {
        return (String) this.getCatalogInfo().get("TYPE");
    }

    public final boolean isIdentity() {
        // Unboxed, so the catalog must give a non-null boolean here.
        return (Boolean) this.getCatalogInfo().get("IDENTITY");
    }

    /**
     * A builder filled with the properties of this field.
     * 
     * @return a new builder.
     */
    public final SQLFieldPropertyValues.Builder createPropertyValuesBuilder() {
        // The type comes from the catalog, so the first call on a field runs a query.
        return SQLFieldPropertyValues.newBuilder().setName(this.getName()).setType(this.getTypeDecl()).setDefaultVal(this.getDefaultValue()).setNullable(this.isNullable());
    }

    /**
     * The link of this field.
     * 
     * @param singleField only links of one field, the only ones the graph has.
     * @return its link, <code>null</code> if this isn't a foreign key.
     */
    public final Link getLink(final boolean singleField) {
        return this.getLink();
    }

    /**
     * The key this field is part of.
     * 
     * @param required <code>true</code> to fail if this field isn't a key.
     * @return the foreign key of this field, else the primary key of its table if it's part of
     *         it, else <code>null</code>.
     */
    public final SQLKey getKey(final boolean required) {
        // The foreign key wins: a field that is both a foreign key and part of the primary key
        // gives its link.
        final Link l = this.getLink();
        if (l != null)
            return new SQLKey(java.util.Collections.singletonList(this), l);
        // The key holds every primary key field, e.g. both fields of a two-field key, not just
        // this one.
        if (this.table.getPrimaryKeyFields().contains(this))
            return new SQLKey(this.table.getPrimaryKeyFields(), null);
        if (required)
            throw new IllegalStateException(this + " isn't a key");
        return null;
    }
}
