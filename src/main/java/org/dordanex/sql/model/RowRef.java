package org.dordanex.sql.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * A row designated by its table and ID only.
 */
public final class RowRef implements RowLike {

    public static List<RowRef> getReferencesListFromIDs(final SQLTable t, final Collection<? extends Number> ids) {
        final List<RowRef> res = new ArrayList<RowRef>(ids.size());
        // A null ID throws from the RowRef constructor.
        for (final Number id : ids)
            res.add(new RowRef(t, id));
        return res;
    }

    /**
     * Adds the IDs of references.
     * 
     * @param <C> the type of collection.
     * @param refs the references.
     * @param t the table they must be of.
     * @param res where to add the IDs.
     * @return <code>res</code>.
     */
    public static <C extends Collection<Number>> C getIDs(final Collection<RowRef> refs, final SQLTable t, final C res) {
        for (final RowRef r : refs) {
            // Tables compare by identity. On a mismatch, the IDs already added stay in res.
            if (r.getTable() != t)
                throw new IllegalArgumentException(r + " not of " + t);
            res.add(r.getIDNumber());
        }
        return res;
    }

    private final SQLTable table;
    private final Number id;

    /**
     * Both parts are required, which lets getRequiredRef() return this.
     */
    public RowRef(final SQLTable table, final Number id) {
        this.table = Objects.requireNonNull(table);
        this.id = Objects.requireNonNull(id);
    }

    @Override
    public SQLTable getTable() {
        return this.table;
    }

    @Override
    public Number getIDNumber() {
        return this.id;
    }

    @Override
    public RowRef getRequiredRef() {
        return this;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof RowRef && this.isSameRow((RowRef) obj);
    }

    @Override
    public int hashCode() {
        // Hashes the long value so that it agrees with equals(), which compares IDs by long value:
        // Integer 7 and Long 7 are equal.
        return Objects.hash(this.table, this.id.longValue());
    }

    @Override
    public String toString() {
        return this.table + "(" + this.id + ")";
    }
}
