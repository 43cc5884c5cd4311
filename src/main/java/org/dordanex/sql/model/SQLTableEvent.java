package org.dordanex.sql.model;

import java.util.Collection;
import java.util.Collections;

/**
 * A change of rows of a table.
 */
public final class SQLTableEvent {

    public static enum Mode {
        ROW_ADDED, ROW_UPDATED, ROW_DELETED
    }

    private final Object source;
    private final RowLike row;
    private final Mode mode;
    private final Collection<String> fields;

    /**
     * A new event.
     * 
     * @param source what changed the rows.
     * @param row the changed row, <code>null</code> for any row.
     * @param mode the change.
     * @param fields the changed fields, <code>null</code> for all.
     */
    public SQLTableEvent(final Object source, final RowLike row, final Mode mode, final Collection<String> fields) {
        this.source = source;
        this.row = row;
        this.mode = mode;
        // The unmodifiable view stops holders of the event from changing the fields. Changes to
        // the collection passed in still show through it.
        this.fields = fields == null ? null : Collections.unmodifiableCollection(fields);
    }

    public final RowLike getRow() {
        return this.row;
    }

    @Override
    public String toString() {
        // Gives for example SQLTableEvent ROW_UPDATED every row [NOM].
        return this.getClass().getSimpleName() + " " + this.mode + " " + (this.row == null ? "every row" : this.row) + (this.fields == null ? "" : " " + this.fields);
    }
}
