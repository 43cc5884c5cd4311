package org.dordanex.sql.model;

import org.dordanex.sql.utils.SQLCreateTable;

import java.util.Set;

import java.util.LinkedHashSet;

import java.sql.SQLException;


/**
 * One schema of the database, e.g. the common schema or a company's.
 */
public final class DBRoot extends DBStructureItem<DBRoot> {

    private final DBSystemRoot sysRoot;
    /**
     * Created once with the root; refetch reloads this same schema object instead of replacing it.
     */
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

    /**
     * Looks only in this schema, unlike findTable().
     */
    public final boolean contains(final String tableName) {
        return this.schema.getTableOrNull(tableName) != null;
    }

    /**
     * The table with the passed name.
     * 
     * @param tableName the name, e.g. "ARTICLE".
     * @return the table, <code>null</code> if this schema has no such table.
     */
    public final SQLTable getTable(final String tableName) {
        return this.schema.getTableOrNull(tableName);
    }

    /**
     * The table with the passed name.
     * 
     * @param tableName the name, e.g. "ARTICLE".
     * @return the table.
     * @throws IllegalArgumentException if this schema has no such table.
     */
    public final SQLTable getRequiredTable(final String tableName) {
        final SQLTable res = this.getTable(tableName);
        if (res == null)
            throw new IllegalArgumentException("No table " + tableName + " in " + this);
        return res;
    }

    public final Set<SQLTable> getTables() {
        // A copy in the schema's order, so callers may change it without touching the schema.
        return new LinkedHashSet<SQLTable>(this.schema.getTables());
    }

    @Override
    public String toString() {
        return this.getName() + " of " + this.sysRoot;
    }

    /**
     * Key and value pairs of one schema; the table is only created by the first setMetadata().
     */
    static final String METADATA_TABLE = "FWK_METADATA";

    @Override
    public final DBRoot getDBRoot() {
        return this;
    }

    /**
     * Reloads the tables of this schema from the database, e.g. after DDL.
     */
    public final void refetch() {
        try {
            // No setup is needed, so the connection returns to the pool as it was; the tables are
            // read from the metadata of the bound connection.
            this.sysRoot.getDataSource().useConnection(new ConnectionHandlerNoSetup<Void, SQLException>() {
                @Override
                public Void handle(final SQLDataSource ds) throws SQLException {
                    DBRoot.this.schema.reload(ds.getBoundConnection().getMetaData());
                    return null;
                }
            });
        } catch (SQLException e) {
            throw new IllegalStateException("Couldn't refetch " + this, e);
        }
    }

    /**
     * Reloads this schema after DDL changed some of its tables.
     * 
     * @param tableNames the changed tables (all the tables of the schema are reloaded together).
     */
    public final void refetch(final Set<String> tableNames) {
        this.refetch();
    }

    /**
     * Reloads this schema after DDL changed a table.
     * 
     * @param tableName the changed table.
     * @return the reloaded table, <code>null</code> if it no longer exists.
     */
    public final SQLTable refetchTable(final String tableName) {
        this.refetch();
        // Null when the DDL dropped the table.
        return this.getTable(tableName);
    }

    /**
     * The table with the passed name in this schema or else in another schema of the database.
     * 
     * @param tableName the name, e.g. "CATEGORIE_EXTRANET".
     * @return the table, <code>null</code> if no schema has one.
     * @throws IllegalStateException if this schema has none and more than one other has one.
     */
    public final SQLTable findTable(final String tableName) {
        if (this.contains(tableName))
            return this.getTable(tableName);
        SQLTable res = null;
        // This schema was already checked; a name found in two other schemas throws rather than
        // picking one.
        for (final String rootName : this.sysRoot.getChildrenNames()) {
            if (rootName.equals(this.getName()))
                continue;
            final DBRoot r = this.sysRoot.getRoot(rootName);
            // A child name with no root is skipped.
            final SQLTable t = r == null ? null : r.getTable(tableName);
            if (t != null) {
                if (res != null)
                    throw new IllegalStateException(tableName + " is in " + res.getDBRoot().getName() + " and in " + rootName);
                res = t;
            }
        }
        return res;
    }

    /**
     * Executes a CREATE TABLE and loads the new table.
     * 
     * @param ct the table to create.
     * @return the created table.
     * @throws SQLException if the table couldn't be created.
     */
    public final SQLTable createTable(final SQLCreateTable ct) throws SQLException {
        ct.execute();
        return this.getTable(ct.getName());
    }

    final String getMetadataTableSQL() {
        return new SQLName(this.getName(), METADATA_TABLE).quote();
    }

    private boolean hasMetadataTable() {
        // PostgreSQL's to_regclass() yields NULL instead of an error for a missing relation, so a
        // missing table gives a null scalar.
        return this.sysRoot.getDataSource().executeScalar("SELECT to_regclass(?)", this.getMetadataTableSQL()) != null;
    }

    /**
     * A value of the metadata table of this schema.
     * 
     * @param name the name of the value.
     * @param lock how to lock the row of the value (only inside a transaction).
     * @return the value, <code>null</code> if none.
     */
    public final String getMetadata(final String name, final SQLSelect.LockStrength lock) {
        // Reading never creates the table; a schema without it simply has no values.
        if (!this.hasMetadataTable())
            return null;
        // The lock clause goes last, after the WHERE clause, as the locking clause must.
        return (String) this.sysRoot.getDataSource().executeScalar("SELECT \"VALUE\" FROM " + this.getMetadataTableSQL() + " WHERE \"NAME\" = ?" + lock.getSQL(), name);
    }

    /**
     * Stores a value in the metadata table of this schema, creating the table if needed.
     * 
     * @param name the name of the value.
     * @param value the value.
     */
    public final void setMetadata(final String name, final String value) {
        final SQLDataSource ds = this.sysRoot.getDataSource();
        // IF NOT EXISTS keeps the create from failing if the table appears between the check and
        // this statement.
        if (!this.hasMetadataTable())
            ds.execute("CREATE TABLE IF NOT EXISTS " + this.getMetadataTableSQL() + " (\"NAME\" varchar(250) PRIMARY KEY, \"VALUE\" text)", SQLDataSource.SCALAR_HANDLER);
        // An upsert: storing a name again replaces its value instead of failing on the primary
        // key.
        ds.execute("INSERT INTO " + this.getMetadataTableSQL() + " (\"NAME\", \"VALUE\") VALUES (?, ?) ON CONFLICT (\"NAME\") DO UPDATE SET \"VALUE\" = EXCLUDED.\"VALUE\"", SQLDataSource.SCALAR_HANDLER, name, value);
    }
}
