package org.dordanex.sql.model;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * References to rows of one table.
 */
public final class TableRowRefs {

    /**
     * Collects the references of rows.
     * 
     * @param rows the rows, all of the same table.
     * @param allowEmpty whether no row is accepted.
     * @return the references.
     */
    public static TableRowRefs create(final Collection<? extends RowLike> rows, final boolean allowEmpty) {
        // An empty collection, when allowed, has no table, so getTable() returns null.
        if (rows.isEmpty()) {
            if (!allowEmpty)
                throw new IllegalArgumentException("No rows");
            return new TableRowRefs(null, Collections.<RowRef> emptySet());
        }
        final SQLTable t = rows.iterator().next().getTable();
        // A reference equal to an earlier one is kept once, and the order of the rows is kept.
        final Set<RowRef> refs = new LinkedHashSet<RowRef>();
        for (final RowLike r : rows) {
            // Every row must belong to the very same table instance as the first row, compared by
            // identity.
            if (r.getTable() != t)
                throw new IllegalArgumentException("Table mismatch : " + r.getTable() + " != " + t);
            refs.add(r.getRequiredRef());
        }
        return new TableRowRefs(t, Collections.unmodifiableSet(refs));
    }

    private final SQLTable table;
    private final Set<RowRef> refs;

    private TableRowRefs(final SQLTable table, final Set<RowRef> refs) {
        this.table = table;
        this.refs = refs;
    }

    /**
     * @return the table, <code>null</code> if no rows.
     */
    public final SQLTable getTable() {
        return this.table;
    }

    public final Set<RowRef> getRowRefs() {
        return this.refs;
    }
}
