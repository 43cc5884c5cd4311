package org.dordanex.sql.model;

import org.dordanex.sql.request.UpdateBuilder;

import java.util.Objects;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.handlers.MapHandler;

/**
 * Modifiable values of a row, linked to the values of other rows : a foreign key can hold the
 * values of the foreign row, which then knows this as one of its referents. Such a graph is also
 * what {@link SQLRowValuesListFetcher} fetches.
 */
public final class SQLRowValues extends SQLRowAccessor {

    /**
     * A foreign key value may be the SQLRowValues of the foreign row instead of its ID.
     */
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    /**
     * Reverse links: for each foreign key, the values whose field holds this. Kept in step by put
     * and remove.
     */
    private final Map<SQLField, Set<SQLRowValues>> referents = new LinkedHashMap<SQLField, Set<SQLRowValues>>();

    public SQLRowValues(final SQLTable table) {
        super(table);
    }

    /**
     * Sets the value of a field. For a foreign key, the value can be the {@link SQLRowValues} of
     * the foreign row.
     * 
     * @param fieldName the name of a field of the table.
     * @param value its value.
     * @return this.
     * @throws IllegalArgumentException if the table has no such field.
     */
    public final SQLRowValues put(final String fieldName, final Object value) {
        // Looked up first so an unknown field fails before anything changes.
        final SQLField f = this.getTable().getField(fieldName);
        final Object old = this.values.put(fieldName, value);
        // The old foreign row forgets this before the new one learns it, so putting the same
        // foreign row again leaves one link.
        if (old instanceof SQLRowValues)
            ((SQLRowValues) old).getReferentsSet(f).remove(this);
        if (value instanceof SQLRowValues) {
            // Tables are compared by identity: the foreign row must belong to the very table the
            // key points to.
            if (f.getForeignTable() != ((SQLRowValues) value).getTable())
                throw new IllegalArgumentException(f + " doesn't point to " + ((SQLRowValues) value).getTable());
            ((SQLRowValues) value).getReferentsSet(f).add(this);
        }
        return this;
    }

    private Set<SQLRowValues> getReferentsSet(final SQLField f) {
        Set<SQLRowValues> res = this.referents.get(f);
        if (res == null) {
            res = new LinkedHashSet<SQLRowValues>();
            this.referents.put(f, res);
        }
        return res;
    }

    public final SQLRowValues putNulls(final String... fieldsNames) {
        return this.putNulls(Arrays.asList(fieldsNames));
    }

    public final SQLRowValues putNulls(final Collection<String> fieldsNames) {
        for (final String name : fieldsNames) {
            // Through put, so a foreign row held before is unlinked.
            this.put(name, null);
        }
        return this;
    }

    /**
     * Links this to new values of the foreign row.
     * 
     * @param fieldName a foreign key.
     * @return the new values of the foreign row.
     * @throws IllegalArgumentException if the field isn't a foreign key.
     */
    public final SQLRowValues putRowValues(final String fieldName) {
        final SQLTable foreignTable = this.getTable().getField(fieldName).getForeignTable();
        if (foreignTable == null)
            throw new IllegalArgumentException(fieldName + " is not a foreign key of " + this.getTable());
        final SQLRowValues res = new SQLRowValues(foreignTable);
        this.put(fieldName, res);
        return res;
    }

    /**
     * Links this to the values of a foreign row.
     * 
     * @param fieldName a foreign key.
     * @param foreign the values of the foreign row.
     * @return this.
     */
    public final SQLRowValues putForeignID(final String fieldName, final SQLRowValues foreign) {
        return this.put(fieldName, foreign);
    }

    @Override
    public final boolean contains(final String fieldName) {
        return this.values.containsKey(fieldName);
    }

    @Override
    public final Object getObject(final String fieldName) {
        final Object o = this.values.get(fieldName);
        // A linked foreign row reads as its ID, null until it has one.
        return o instanceof SQLRowValues ? ((SQLRowValues) o).getIDNumber() : o;
    }

    final Map<String, Object> getValues() {
        return Collections.unmodifiableMap(this.values);
    }

    final Map<SQLField, Set<SQLRowValues>> getReferents() {
        return Collections.unmodifiableMap(this.referents);
    }

    /**
     * Whether this row is alone, i.e. linked to no foreign row values nor referents.
     * 
     * @return <code>true</code> if the graph of this is only this row.
     */
    public final boolean isSingle() {
        return this.values.values().stream().noneMatch(v -> v instanceof SQLRowValues) && this.referents.values().stream().allMatch(Set::isEmpty);
    }

    public final boolean hasID() {
        return this.getIDNumber() != null;
    }

    /**
     * The values of the foreign row.
     * 
     * @param fieldName a foreign key.
     * @return the linked values, <code>null</code> if this isn't linked by that field.
     */
    public final SQLRowValues getForeign(final String fieldName) {
        final Object o = this.values.get(fieldName);
        return o instanceof SQLRowValues ? (SQLRowValues) o : null;
    }

    /**
     * The ID of the foreign row.
     * 
     * @param fieldName a foreign key.
     * @return the ID.
     */
    public final int getForeignID(final String fieldName) {
        // Throws NullPointerException if the field holds null or a foreign row without ID.
        return ((Number) this.getObject(fieldName)).intValue();
    }

    /**
     * The values of the rows of a table that point to this.
     * 
     * @param t the referent table.
     * @return the referents of this in <code>t</code>.
     */
    public final List<SQLRowValues> getReferentRows(final SQLTable t) {
        final List<SQLRowValues> res = new ArrayList<SQLRowValues>();
        for (final Map.Entry<SQLField, Set<SQLRowValues>> e : this.referents.entrySet()) {
            // Tables compared by identity; several keys from t to this all count.
            if (e.getKey().getTable() == t)
                res.addAll(e.getValue());
        }
        return res;
    }

    /**
     * Inserts a new row with these values. Linked foreign values without ID are inserted first.
     * The ID of the new row is then put in this.
     * 
     * @return the inserted row.
     */
    public final SQLRow insert() {
        // Collecting the values inserts any linked foreign row without ID first, recursively, so
        // its ID is ready to store here.
        final Map<String, Object> toStore = this.getValuesToStore(true);
        final StringBuilder sql = new StringBuilder("INSERT INTO ").append(this.getTable().getSQL());
        if (toStore.isEmpty()) {
            // With no value, every column takes its default.
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(this.getSyntax().quoteFieldsForInsert(new ArrayList<String>(toStore.keySet())));
            // One placeholder per value, e.g. three values give VALUES (?, ?, ?).
            sql.append("VALUES (").append(String.join(", ", Collections.nCopies(toStore.size(), "?"))).append(')');
        }
        final SQLRow res = this.store(sql, toStore.values());
        // The new ID is put in this, so a later commit() updates instead of inserting again.
        this.put(this.getTable().getKey().getName(), res.getIDNumber());
        return res;
    }

    /**
     * Updates the row of the ID of this with the other values.
     * 
     * @return the updated row.
     * @throws SQLException if the database refuses the update.
     * @throws IllegalStateException if this has no ID or no other value.
     */
    public final SQLRow update() throws SQLException {
        final Number id = this.getIDNumber();
        if (id == null)
            throw new IllegalStateException("No ID to update " + this);
        // The key is left out of SET; the ID is added as the last parameter to match the WHERE
        // placeholder.
        final Map<String, Object> toStore = this.getValuesToStore(false);
        if (toStore.isEmpty())
            throw new IllegalStateException("Nothing to update in " + this);
        final StringBuilder sql = new StringBuilder("UPDATE ").append(this.getTable().getSQL()).append(" SET ");
        sql.append(toStore.keySet().stream().map(name -> this.getSyntax().quoteIdentifier(name) + " = ?").collect(Collectors.joining(", ")));
        final SQLField key = this.getTable().getKey();
        sql.append(" WHERE ").append(key.getQuotedName()).append(" = ?");
        final List<Object> params = new ArrayList<Object>(toStore.values());
        params.add(id);
        try {
            return this.store(sql, params);
        } catch (IllegalStateException e) {
            if (e.getCause() instanceof SQLException)
                throw (SQLException) e.getCause();
            throw e;
        }
    }

    /**
     * Inserts these values if they have no ID, updates their row otherwise.
     * 
     * @return the stored row.
     */
    public final SQLRow commit() {
        try {
            // Having an ID decides between update and insert; an SQLException from update is
            // wrapped.
            return this.hasID() ? this.update() : this.insert();
        } catch (SQLException e) {
            throw new IllegalStateException("Couldn't update " + this, e);
        }
    }

    private SQLSyntax getSyntax() {
        return this.getTable().getDBSystemRoot().getSyntax();
    }

    private Map<String, Object> getValuesToStore(final boolean withKey) {
        final String keyName = this.getTable().getKey().getName();
        final Map<String, Object> res = new LinkedHashMap<String, Object>();
        for (final Map.Entry<String, Object> e : this.values.entrySet()) {
            Object v = e.getValue();
            // The key is always left out on update, and on insert only when null, so the database
            // can generate it.
            if (e.getKey().equals(keyName) && (!withKey || v == null))
                continue;
            if (v instanceof SQLRowValues) {
                final SQLRowValues foreign = (SQLRowValues) v;
                if (!foreign.hasID())
                    foreign.insert();
                v = foreign.getIDNumber();
            } else if (v instanceof Calendar) {
                // Stored by its instant; the time zone of the Calendar isn't kept.
                v = new Timestamp(((Calendar) v).getTimeInMillis());
            }
            res.put(e.getKey(), v);
        }
        return res;
    }

    private SQLRow store(final StringBuilder sql, final Collection<Object> params) {
        // RETURNING * gives back the stored row with the values set by the database, e.g.
        // generated ID and defaults.
        final Map<String, Object> row = this.getTable().getDBSystemRoot().getDataSource().execute(sql.append(" RETURNING *").toString(), new MapHandler(), params.toArray());
        return new SQLRow(this.getTable(), row);
    }

    @Override
    public String toString() {
        final Map<String, Object> shown = new LinkedHashMap<String, Object>();
        for (final Map.Entry<String, Object> e : this.values.entrySet()) {
            final Object v = e.getValue();
            // A foreign row is shown as table(ID), e.g. USER_COMMON(12), so the linked graph isn't
            // printed.
            shown.put(e.getKey(), v instanceof SQLRowValues ? ((SQLRowValues) v).getTable().getName() + "(" + ((SQLRowValues) v).getIDNumber() + ")" : v);
        }
        return this.getClass().getSimpleName() + " " + this.getTable() + " " + shown;
    }

    /**
     * What to do with the foreign rows when copying values.
     */
    public static enum ForeignCopyMode {
        /** Foreign rows are not copied, their IDs are. */
        NO_COPY,
        /** Foreign rows are not copied, their IDs are, failing if a foreign row has none. */
        COPY_ID_OR_FAIL;

        /**
         * @return <code>true</code> if foreign rows are copied, not just their IDs.
         */
        public final boolean allowsRow() {
            return false;
        }
    }

    /**
     * The value of a field that has no value, i.e. its default.
     */
    public static final Object SQL_DEFAULT = new Object() {
        @Override
        public String toString() {
            return "DEFAULT";
        }
    };

    /**
     * What to do with {@link #SQL_DEFAULT}.
     */
    public static enum SQLDefaultCopyMode {
        /** The default is computed by the database. */
        COPY {
            @Override
            public Object getRequiredValue(final SQLTable t, final String fieldName) {
                final String def = t.getField(fieldName).getDefaultValue();
                // The expression is evaluated now by the database, e.g. a default of now() gives
                // the current time; no default gives null.
                return def == null ? null : t.getDBSystemRoot().getDataSource().executeScalar("SELECT " + def);
            }
        },
        /** The field is left out. */
        REMOVE {
            @Override
            public Object getRequiredValue(final SQLTable t, final String fieldName) {
                throw new IllegalStateException("The default of " + fieldName + " would be removed");
            }
        };

        /**
         * Checks that a value is always given.
         * 
         * @throws IllegalStateException if this mode removes fields.
         */
        public final void assureCannotRemove() {
            if (this == REMOVE)
                throw new IllegalStateException("Fields would be removed");
        }

        /**
         * The value of a field without value.
         * 
         * @param t the table.
         * @param fieldName the field.
         * @return its default.
         */
        public abstract Object getRequiredValue(SQLTable t, String fieldName);
    }

    /**
     * The value of a field.
     * 
     * @param fieldName the field.
     * @param missingMode what to do if this has no value for it.
     * @param copyForeigns what to do with a foreign row.
     * @param copyDefaults what to do with a default.
     * @return the value.
     */
    public final Object getValue(final String fieldName, final IfMissing missingMode, final ForeignCopyMode copyForeigns, final SQLDefaultCopyMode copyDefaults) {
        Object o;
        // Checks the key, so a held null stays null while only an absent field becomes the
        // default.
        if (this.values.containsKey(fieldName))
            o = this.values.get(fieldName);
        else if (missingMode == IfMissing.FAIL)
            throw new IllegalArgumentException(fieldName + " not in " + this);
        else
            o = SQL_DEFAULT;
        // Compared by identity: only the SQL_DEFAULT object itself is replaced.
        if (o == SQL_DEFAULT)
            o = copyDefaults.getRequiredValue(this.getTable(), fieldName);
        return copiedValue(o, copyForeigns, fieldName, this);
    }

    // a foreign row is copied as its ID
    private static Object copiedValue(final Object o, final ForeignCopyMode copyForeigns, final String fieldName, final SQLRowValues owner) {
        if (!(o instanceof SQLRowValues))
            return o;
        final Number id = ((SQLRowValues) o).getIDNumber();
        // With NO_COPY a foreign row without ID is copied as null.
        if (id == null && copyForeigns == ForeignCopyMode.COPY_ID_OR_FAIL)
            throw new IllegalStateException("No ID for the foreign row of " + fieldName + " in " + owner);
        return id;
    }

    /**
     * A copy of values.
     * 
     * @param vals the values to copy.
     * @param mode what to do with foreign rows.
     */
    public SQLRowValues(final SQLRowValues vals, final ForeignCopyMode mode) {
        this(vals.getTable());
        // Foreign rows become IDs, so the copy takes no part in any referents and can't change
        // linked rows.
        for (final Map.Entry<String, Object> e : vals.values.entrySet())
            this.values.put(e.getKey(), copiedValue(e.getValue(), mode, e.getKey(), vals));
    }

    public final SQLRowValues remove(final String fieldName) {
        final Object old = this.values.remove(fieldName);
        if (old instanceof SQLRowValues)
            ((SQLRowValues) old).getReferentsSet(this.getTable().getField(fieldName)).remove(this);
        return this;
    }

    public final SQLRowValues putAll(final Map<String, ?> vals) {
        for (final Map.Entry<String, ?> e : vals.entrySet())
            this.put(e.getKey(), e.getValue());
        return this;
    }

    /**
     * Puts all the values of a row, its ID included.
     * 
     * @param r a row of the table of this.
     * @return this.
     */
    public final SQLRowValues loadAbsolutelyAll(final SQLRow r) {
        return this.putAll(r.getAllValues());
    }

    /**
     * Puts the default value of a field, as the database computes it now.
     * 
     * @param fieldName the field.
     * @return this.
     */
    public final SQLRowValues putDefault(final String fieldName) {
        // The default's current value is stored, not the expression, so later stores use that
        // fixed value.
        return this.put(fieldName, SQLDefaultCopyMode.COPY.getRequiredValue(this.getTable(), fieldName));
    }

    /**
     * A copy that can't change the rows it's linked to.
     * 
     * @return a copy of these values, foreign rows replaced by their IDs.
     */
    public final SQLRowValues toImmutable() {
        return new SQLRowValues(this, ForeignCopyMode.NO_COPY);
    }

    @Override
    public final SQLRowValues asRowValues() {
        return this;
    }

    /**
     * An update of the row of these values to these values.
     * 
     * @return the builder, its values written as SQL literals.
     */
    public final UpdateBuilder toUpdateBuilder() {
        final SQLField key = this.getTable().getKey();
        final UpdateBuilder res = new UpdateBuilder(this.getTable());
        // Collecting the values inserts linked foreign rows without ID, even though this only
        // builds SQL.
        for (final Map.Entry<String, Object> e : this.getValuesToStore(false).entrySet())
            res.setObject(e.getKey(), e.getValue());
        res.setWhere(new Where(key, "=", Objects.requireNonNull(this.getIDNumber(), "No ID")));
        return res;
    }

    /**
     * Inserts rows.
     * 
     * @param t the table.
     * @param fieldsAndVals the fields and their values, e.g. <code>("A", "B") VALUES (1, 2)</code>.
     * @return the number of inserted rows.
     */
    public static int insertCount(final SQLTable t, final String fieldsAndVals) {
        // fieldsAndVals follows the quoted table name as is, e.g. ("A", "B") VALUES (1, 2).
        return t.getDBSystemRoot().getDataSource().executeUpdate("INSERT INTO " + t.getSQL() + fieldsAndVals);
    }

    /**
     * Inserts rows.
     * 
     * @param t the table.
     * @param fieldsAndVals the fields and their values.
     * @return the IDs of the inserted rows.
     */
    public static List<Number> insertIDs(final SQLTable t, final String fieldsAndVals) {
        final List<Number> res = new ArrayList<Number>();
        // RETURNING the key gives one ID per inserted row.
        for (final Object id : t.getDBSystemRoot().getDataSource().executeCol("INSERT INTO " + t.getSQL() + fieldsAndVals + " RETURNING " + t.getKey().getQuotedName()))
            res.add((Number) id);
        return res;
    }
}
