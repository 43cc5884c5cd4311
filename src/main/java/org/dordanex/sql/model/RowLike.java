package org.dordanex.sql.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Something that designates a row of a table by its primary key.
 */
public interface RowLike {

    public static final Function<RowLike, RowRef> GET_REQUIRED_REF = RowLike::getRequiredRef;

    /**
     * The IDs of rows.
     * 
     * @param rows the rows.
     * @return their IDs, in the same order.
     */
    public static List<Number> getIDs(final Collection<? extends RowLike> rows) {
        return SQLRowAccessor.getIDs(rows, new ArrayList<Number>(rows.size()));
    }

    /**
     * Sorts rows in the order of references.
     * 
     * @param <R> the type of rows.
     * @param rows the rows, one for each reference.
     * @param order the references.
     * @return the rows in the order of <code>order</code>.
     */
    public static <R extends RowLike> List<R> sort(final List<R> rows, final List<RowRef> order) {
        // With duplicate refs among rows, the last row wins. Rows absent from order are dropped,
        // and a ref repeated in order yields its row twice.
        final Map<RowRef, R> byRef = new HashMap<RowRef, R>();
        for (final R r : rows)
            byRef.put(r.getRequiredRef(), r);
        final List<R> res = new ArrayList<R>(order.size());
        for (final RowRef ref : order) {
            final R r = byRef.get(ref);
            // Every ref of order needs a row, otherwise nothing is returned.
            if (r == null)
                throw new IllegalArgumentException("No row for " + ref);
            res.add(r);
        }
        return res;
    }

    public SQLTable getTable();

    /**
     * The ID of the row.
     * 
     * @return the ID, <code>null</code> if not known.
     */
    public Number getIDNumber();

    public default int getRequiredID() {
        return Objects.requireNonNull(this.getIDNumber(), "No ID").intValue();
    }

    public default RowRef getRequiredRef() {
        // Throws NullPointerException for a row without an ID.
        return new RowRef(this.getTable(), Objects.requireNonNull(this.getIDNumber(), "No ID"));
    }

    /**
     * Whether the passed object designates the same row.
     * 
     * @param other another row.
     * @return <code>true</code> if same table and ID.
     */
    public default boolean isSameRow(final RowLike other) {
        // Tables compare by identity and IDs by long value, so Integer 3 and Long 3 match. A row
        // without an ID is never the same as any row, itself included.
        return this.getTable() == other.getTable() && this.getIDNumber() != null && other.getIDNumber() != null && this.getIDNumber().longValue() == other.getIDNumber().longValue();
    }

    public default void fire(final SQLTableEvent.Mode mode) {
        this.getTable().fire(new SQLTableEvent(this.getTable(), this.getRequiredRef(), mode, null));
    }

    public default void fireTableModified(final Collection<String> fields) {
        this.getTable().fire(new SQLTableEvent(this.getTable(), this.getRequiredRef(), SQLTableEvent.Mode.ROW_UPDATED, fields));
    }
}
