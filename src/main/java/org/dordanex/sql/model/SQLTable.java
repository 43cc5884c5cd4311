package org.dordanex.sql.model;

import java.util.Arrays;



import java.util.Collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.dbutils.handlers.MapHandler;

/**
 * A table of a schema, with its fields in the order of the database.
 */
public final class SQLTable extends DBStructureItem<SQLTable> {

    private final DBRoot root;
    /**
     * Insertion order is kept, and it is the order that getFields() and getFieldsName() return.
     */
    private final Map<String, SQLField> fields = new LinkedHashMap<String, SQLField>();
    /**
     * These are the key fields in the order they were added. getKey(), getRow() and isRowable()
     * need exactly one.
     */
    private final List<SQLField> primaryKeys = new ArrayList<SQLField>();

    SQLTable(final DBRoot root, final String name) {
        super(name);
        this.root = root;
    }

    final void addField(final SQLField f) {
        // A field with a name already present replaces the old one but keeps its position.
        this.fields.put(f.getName(), f);
    }

    final void addPrimaryKey(final String fieldName) {
        // The field must already have been added, since getField() throws otherwise.
        this.primaryKeys.add(this.getField(fieldName));
    }

    public final DBRoot getDBRoot() {
        return this.root;
    }

    @Override
    public final DBSystemRoot getDBSystemRoot() {
        return this.root.getDBSystemRoot();
    }

    public final SQLSchema getSchema() {
        return this.root.getSchema();
    }

    public final boolean contains(final String fieldName) {
        return this.fields.containsKey(fieldName);
    }

    public final SQLField getFieldOrNull(final String fieldName) {
        return this.fields.get(fieldName);
    }

    /**
     * The field with the passed name.
     * 
     * @param fieldName the name, e.g. "NOM".
     * @return the field.
     * @throws IllegalArgumentException if this table has no such field.
     */
    public final SQLField getField(final String fieldName) {
        final SQLField res = this.fields.get(fieldName);
        if (res == null)
            throw new IllegalArgumentException("No field " + fieldName + " in " + this);
        return res;
    }

    public final Set<SQLField> getFields() {
        // This is a copy, so fields added later don't show in a set that was already returned.
        return Collections.unmodifiableSet(new LinkedHashSet<SQLField>(this.fields.values()));
    }

    public final Set<String> getFieldsName() {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(this.fields.keySet()));
    }

    public final List<SQLField> getPrimaryKeyFields() {
        // This is a read-only view, not a copy, so later addPrimaryKey() calls show through it.
        return Collections.unmodifiableList(this.primaryKeys);
    }

    /**
     * The primary key of this table.
     * 
     * @return the only field of the primary key.
     * @throws IllegalStateException if the primary key hasn't exactly one field.
     */
    public final SQLField getKey() {
        // Zero key fields and several key fields both throw, so compound keys can't use getKey()
        // or anything built on it.
        if (this.primaryKeys.size() != 1)
            throw new IllegalStateException(this + " has no single primary key : " + this.primaryKeys);
        return this.primaryKeys.get(0);
    }

    /** The framework's table of the undefined rows of the tables of a schema. */
    static final String UNDEFINED_IDS_TABLE = "FWK_UNDEFINED_IDS";

    /**
     * Records which row of a table is its "undefined" row (the row that empty foreign keys point
     * to), in the table {@value #UNDEFINED_IDS_TABLE} of its schema, created if needed.
     * 
     * @param schema the schema of the table.
     * @param tableName the name of the table.
     * @param undefID the ID of its undefined row, <code>null</code> if it has none.
     */
    public static void setUndefID(final SQLSchema schema, final String tableName, final Integer undefID) {
        final SQLDataSource ds = schema.getDBRoot().getDBSystemRoot().getDataSource();
        final String undefT = new SQLName(schema.getName(), UNDEFINED_IDS_TABLE).quote();
        // IF NOT EXISTS makes repeated calls harmless. Table names must fit in 250 characters.
        ds.execute("CREATE TABLE IF NOT EXISTS " + undefT + " (\"TABLENAME\" varchar(250) PRIMARY KEY, \"UNDEFINED_ID\" integer)", SQLDataSource.SCALAR_HANDLER);
        // There is one row per table name. A second call replaces the recorded ID, and a null
        // undefID stores NULL rather than removing the row.
        ds.execute("INSERT INTO " + undefT + " (\"TABLENAME\", \"UNDEFINED_ID\") VALUES (?, ?) ON CONFLICT (\"TABLENAME\") DO UPDATE SET \"UNDEFINED_ID\" = EXCLUDED.\"UNDEFINED_ID\"",
                SQLDataSource.SCALAR_HANDLER, tableName, undefID);
    }

    public final SQLName getSQLName() {
        return new SQLName(this.root.getName(), this.getName());
    }

    /**
     * The qualified and quoted name of this table, e.g. <code>"Common"."USER_COMMON"</code>.
     * 
     * @return the name to use in SQL.
     */
    public final String getSQL() {
        return this.getSQLName().quote();
    }

    @Override
    public String toString() {
        return this.getSQLName().toString();
    }

    public final SQLField getCreationDateField() {
        return this.getFieldOrNull("CREATION_DATE");
    }

    public final SQLField getModifDateField() {
        return this.getFieldOrNull("MODIFICATION_DATE");
    }

    public final SQLField getCreationUserField() {
        return this.getFieldOrNull("ID_USER_COMMON_CREATE");
    }

    public final SQLField getModifUserField() {
        return this.getFieldOrNull("ID_USER_COMMON_MODIFY");
    }

    public final SQLField getCopiedFromField() {
        return this.getFieldOrNull("COPIED_FROM");
    }

    /**
     * The field giving the order of the rows.
     * 
     * @return the field, <code>null</code> if the rows aren't ordered.
     */
    public final SQLField getOrderField() {
        return this.getFieldOrNull("ORDRE");
    }

    public final Set<String> getFieldsNames() {
        return this.getFieldsName();
    }

    public final String getQuotedName() {
        // This is the table name alone, without its schema, unlike getSQL().
        return this.getSyntax().quoteIdentifier(this.getName());
    }

    /**
     * Checks that a row is of this table.
     * 
     * @param r the row.
     * @throws IllegalArgumentException if <code>r</code> is of another table.
     */
    public final void check(final RowLike r) {
        // The comparison is by identity, so the same table read again after fetchFields() counts
        // as a different table.
        if (r.getTable() != this)
            throw new IllegalArgumentException(r + " is not of " + this);
    }

    public final RowRef createRowRef(final Number id) {
        return new RowRef(this, id);
    }

    /**
     * Reads a row of this table.
     * 
     * @param id the ID of the row.
     * @return the row with all its fields, <code>null</code> if there's none with that ID.
     */
    public final SQLRow getRow(final int id) {
        // The table needs a single-field key. MapHandler returns null when no row matches, which
        // gives the null result.
        final Map<String, Object> values = this.getDBSystemRoot().getDataSource().execute("SELECT * FROM " + this.getSQL() + " WHERE " + this.getKey().getQuotedName() + " = ?",
                new MapHandler(), id);
        return values == null ? null : new SQLRow(this, values);
    }

    /**
     * Something to fire events about all the rows.
     * 
     * @return every row of this table.
     */
    public final RowLike getEveryRow() {
        final SQLTable t = this;
        // This row has no ID. Events it fires carry a null row, so fire() skips the table check.
        return new RowLike() {
            @Override
            public SQLTable getTable() {
                return t;
            }

            @Override
            public Number getIDNumber() {
                return null;
            }

            @Override
            public void fireTableModified(final Collection<String> fields) {
                t.fire(new SQLTableEvent(t, null, SQLTableEvent.Mode.ROW_UPDATED, fields));
            }
        };
    }

    /**
     * Tells the listeners of this table about a change. No code listens to tables yet, so the
     * event is only checked.
     * 
     * @param evt the change.
     */
    public final void fire(final SQLTableEvent evt) {
        // Events about every row carry no row and pass unchecked.
        if (evt.getRow() != null)
            this.check(evt.getRow());
    }

    public final void fireTableModified() {
        this.fire(new SQLTableEvent(this, null, SQLTableEvent.Mode.ROW_UPDATED, null));
    }

    /**
     * Reloads the structure of the schema of this table. This instance is then replaced by a new
     * one in {@link DBRoot#getTable(String)}.
     */
    public final void fetchFields() {
        // Callers still holding this instance keep the old fields and keys.
        this.root.refetch();
    }

    /**
     * Groups of fields.
     */
    public static enum VirtualFields {
        /** The creation and modification dates and users. */
        METADATA
    }

    public final List<SQLField> getFields(final List<String> names) {
        final List<SQLField> res = new ArrayList<SQLField>(names.size());
        // The first unknown name throws. A repeated name gives the same field twice.
        for (final String n : names)
            res.add(this.getField(n));
        return res;
    }

    public final Set<String> getFieldsNames(final VirtualFields vf) {
        final Set<String> res = new LinkedHashSet<String>();
        // The order is creation date, creation user, modification date, modification user. Fields
        // the table lacks are left out.
        for (final SQLField f : Arrays.asList(this.getCreationDateField(), this.getCreationUserField(), this.getModifDateField(), this.getModifUserField()))
            if (f != null)
                res.add(f.getName());
        return res;
    }

    /**
     * Whether the rows of this table can be designated by one ID.
     * 
     * @return <code>true</code> if the primary key has one field.
     */
    public final boolean isRowable() {
        return this.primaryKeys.size() == 1;
    }
}
