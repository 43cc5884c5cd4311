package org.dordanex.sql.model;

import java.util.Objects;

import java.util.Map;

import java.util.LinkedHashMap;

import java.util.Collection;

import java.time.ZoneOffset;

import java.time.OffsetDateTime;

import java.sql.Timestamp;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/**
 * Read access to the values of a row.
 */
public abstract class SQLRowAccessor implements RowLike {

    private final SQLTable table;

    protected SQLRowAccessor(final SQLTable table) {
        this.table = table;
    }

    public final SQLTable getTable() {
        return this.table;
    }

    /**
     * Whether this holds a value for a field, maybe <code>null</code>.
     * 
     * @param fieldName the name of a field.
     * @return <code>true</code> if the field has a value here.
     */
    public abstract boolean contains(String fieldName);

    /**
     * The value of a field, the ID of the foreign row for a foreign key.
     * 
     * @param fieldName the name of a field.
     * @return its value, maybe <code>null</code>.
     */
    public abstract Object getObject(String fieldName);

    /**
     * The value of the primary key.
     * 
     * @return the ID, <code>null</code> if this has none.
     */
    public final Number getIDNumber() {
        // Throws ClassCastException if the key holds a value that isn't a Number.
        return (Number) this.getObject(this.table.getKey().getName());
    }

    /**
     * The value of the primary key.
     * 
     * @return the ID.
     * @throws IllegalStateException if this has no ID.
     */
    public final int getID() {
        final Number res = this.getIDNumber();
        if (res == null)
            throw new IllegalStateException("No ID for " + this);
        // intValue narrows, so an ID beyond the int range doesn't keep its value.
        return res.intValue();
    }

    /**
     * The value of a field as text.
     * 
     * @param fieldName the name of a field.
     * @return the text of its value, e.g. "12" for a number, <code>null</code> for SQL NULL.
     */
    public final String getString(final String fieldName) {
        final Object o = this.getObject(fieldName);
        return o == null ? null : o.toString();
    }

    public final Integer getInt(final String fieldName) {
        final Number n = (Number) this.getObject(fieldName);
        // Narrowing like intValue, e.g. 3.9 gives 3.
        return n == null ? null : n.intValue();
    }

    public final Long getLong(final String fieldName) {
        final Number n = (Number) this.getObject(fieldName);
        return n == null ? null : n.longValue();
    }

    public final Float getFloat(final String fieldName) {
        final Number n = (Number) this.getObject(fieldName);
        return n == null ? null : n.floatValue();
    }

    public final Boolean getBoolean(final String fieldName) {
        return (Boolean) this.getObject(fieldName);
    }

    public final BigDecimal getBigDecimal(final String fieldName) {
        final Object o = this.getObject(fieldName);
        // Other values go through their text, e.g. a Double 0.1 gives 0.1, not its binary
        // expansion.
        if (o == null || o instanceof BigDecimal)
            return (BigDecimal) o;
        return new BigDecimal(o.toString());
    }

    /**
     * The value of a date or timestamp field.
     * 
     * @param fieldName the name of a field.
     * @return its value, <code>null</code> for SQL NULL.
     */
    public final Calendar getDate(final String fieldName) {
        final Date d = (Date) this.getObject(fieldName);
        if (d == null)
            return null;
        // A new Calendar in the default time zone and locale of the JVM.
        final Calendar res = Calendar.getInstance();
        res.setTime(d);
        return res;
    }

    /**
     * Adds the IDs of rows.
     * 
     * @param <C> the type of collection.
     * @param rows the rows.
     * @param res where to add the IDs.
     * @return <code>res</code>.
     */
    public static <C extends Collection<? super Number>> C getIDs(final Collection<? extends RowLike> rows, final C res) {
        for (final RowLike r : rows)
            res.add(r.getIDNumber());
        return res;
    }

    public final OffsetDateTime getOffsetDateTime(final String fieldName) {
        final Object o = this.getObject(fieldName);
        if (o == null || o instanceof OffsetDateTime)
            return (OffsetDateTime) o;
        // Any other value must be a Timestamp; its instant is given at offset UTC.
        return ((Timestamp) o).toInstant().atOffset(ZoneOffset.UTC);
    }

    /**
     * Some values of this row.
     * 
     * @param fieldsNames the names of the fields.
     * @return the value of each field.
     */
    public final Map<String, Object> getValues(final Collection<String> fieldsNames) {
        final Map<String, Object> res = new LinkedHashMap<String, Object>();
        // In the given order; a duplicate name keeps one entry. For an SQLRow, a name not read
        // throws.
        for (final String f : fieldsNames)
            res.put(f, this.getObject(f));
        return res;
    }

    public abstract SQLRowValues asRowValues();

    /**
     * What to do when a field has no value.
     */
    public static enum IfMissing {
        /** Fail. */
        FAIL,
        /** Give {@link SQLRowValues#SQL_DEFAULT}. */
        RETURN_DEFAULT
    }

    /**
     * The value of a field, as held.
     * 
     * @param fieldName the field.
     * @return its value.
     * @throws IllegalArgumentException if this has no value for the field.
     */
    public final Object getContainedObject(final String fieldName) {
        // Checked first because some getObject give null for a field they don't hold.
        if (!this.contains(fieldName))
            throw new IllegalArgumentException(fieldName + " not in " + this);
        return this.getObject(fieldName);
    }

    /**
     * Values to update this row, without any value to change yet.
     * 
     * @return new values with only the ID of this row.
     */
    public final SQLRowValues createEmptyUpdateRow() {
        // Fails with a NullPointerException "No ID" when this has no ID.
        return new SQLRowValues(this.getTable()).put(this.getTable().getKey().getName(), Objects.requireNonNull(this.getIDNumber(), "No ID"));
    }
}
