package org.dordanex.sql.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An immutable row read from the database.
 */
public final class SQLRow extends SQLRowAccessor {

    private final Map<String, Object> values;

    public SQLRow(final SQLTable table, final Map<String, ?> values) {
        super(table);
        // The copy keeps the order of the given map and isn't affected by later changes to it.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(values));
    }

    @Override
    public final boolean contains(final String fieldName) {
        return this.values.containsKey(fieldName);
    }

    /**
     * The value of a field.
     * 
     * @param fieldName the name of a field.
     * @return its value.
     * @throws IllegalArgumentException if this row wasn't read with that field.
     */
    @Override
    public final Object getObject(final String fieldName) {
        // Checks the key, not the value, so a field read as SQL NULL gives null, while one not
        // read throws.
        if (!this.values.containsKey(fieldName))
            throw new IllegalArgumentException(fieldName + " not in " + this);
        return this.values.get(fieldName);
    }

    public final Map<String, Object> getAllValues() {
        return this.values;
    }

    @Override
    public String toString() {
        return this.getTable() + " " + this.values;
    }

    @Override
    public final SQLRowValues asRowValues() {
        // Each value goes through put, so every key must be a field of the table.
        return new SQLRowValues(this.getTable()).putAll(this.values);
    }

    /**
     * The where designating this row.
     * 
     * @return the where on the primary key.
     */
    public final Where getWhere() {
        // Needs the ID among the read values, otherwise getObject throws.
        return new Where(this.getTable().getKey(), "=", this.getIDNumber());
    }
}
