package org.dordanex.sql.rows;

import java.util.Collection;
import java.util.function.Function;

import org.dordanex.sql.model.RowLike;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.SQLTableEvent;
import org.dordanex.utils.cc.Transformer;

/**
 * A way to decide how fine grained an update will be fired.
 * 
 * @see SQLTable#getEveryRow()
 */
public abstract class EventPolicy {
    /**
     * Never fires.
     * 
     * @see #fromBoolean(boolean)
     */
    public static final EventPolicy NO_FIRE = new EventPolicy() {

        @Override
        public final boolean fires() {
            return false;
        }

        @Override
        public final boolean fireEvery(Collection<?> res) {
            // Callers must check fires() first; asking NO_FIRE for the granularity of an event is
            // a usage error, so it throws.
            throw new IllegalStateException("Should not fire at all");
        }

        @Override
        public final String toString() {
            return "EventPolicy of no event";
        }
    };

    /**
     * Fires one event per row, or a single table-wide event if there are more than 20 rows.
     * 
     * @see #create(int)
     */
    public static final EventPolicy FIRE = create(20);

    /**
     * Always fires a single table-wide event.
     * 
     * @see #fromBoolean(boolean)
     */
    public static final EventPolicy ONE_FIRE = new EventPolicy() {
        @Override
        public final boolean fires() {
            return true;
        }

        @Override
        public final boolean fireEvery(Collection<?> res) {
            return true;
        }

        @Override
        public final String toString() {
            return "EventPolicy of one event";
        }
    };

    /**
     * Creates a new EventPolicy that fires one event per row if there are at most a given amount
     * of rows, otherwise (or if the rows are not given) a single table-wide event.
     * 
     * @param threshold
     *            maximum amount of rows that will be considered valid for individual row events.
     * @return an event policy using the given threshold.
     * @throws IllegalArgumentException
     *             if <code>threshold</code> is negative.
     * @see #fromBoolean(boolean)
     * @see #FIRE
     */
    public static final EventPolicy create(final int threshold) throws IllegalArgumentException {
        // A threshold of 0 fires per-row events only for an empty collection, so any non-empty
        // input gets one table-wide event.
        if (threshold < 0)
            throw new IllegalArgumentException("Invalid threshold : " + threshold + ". Use NO_FIRE");
        return new EventPolicy() {
            @Override
            public final boolean fires() {
                return true;
            }

            @Override
            public final boolean fireEvery(Collection<?> res) {
                // A null collection means the rows are unknown, so only a table-wide event can
                // cover them. For example, with threshold 20, 20 rows give 20 row events and 21
                // rows give one table event.
                if (res != null && res.size() <= threshold)
                    return false;
                return true;
            }

            @Override
            public final String toString() {
                return "EventPolicy for multiple events, or a single one if above " + threshold;
            }
        };
    }

    /**
     * Returns the constant that corresponds to the given boolean.
     * 
     * @param fire
     *            <code>true</code> to get {@link #FIRE},<code>false</code> for {@link #NO_FIRE}.
     * @return <code>FIRE</code> or <code>NO_FIRE</code>.
     */
    public static final EventPolicy fromBoolean(boolean fire) {
        // FIRE is a shared constant, so every caller of fromBoolean(true) gets the same threshold
        // of 20.
        return fire ? FIRE : NO_FIRE;
    }

    /**
     * The private constructor limits policies to the constants and create(), so fires() and
     * fireEvery() keep only these three behaviours.
     */
    private EventPolicy() {
    }

    /**
     * Tells if this policy fires at all.
     * 
     * @return <code>true</code> if this policy fires in some case, <code>false</code> if it never does.
     */
    public abstract boolean fires();

    /**
     * Checks if a single table-wide event should be fired for the given rows.
     * 
     * @param res
     *            the rows to compare to.
     * @return if it fires table-wide.
     */
    public abstract boolean fireEvery(Collection<?> res);

    // update
    public final void fireUpdatedIDs(SQLTable t, Collection<String> fields, Collection<? extends Number> ids) {
        // Ids are turned into row references of t, so each per-row event names a row of the table
        // that was updated.
        fireUpdated(t, fields, ids, t::createRowRef);
    }

    public final void fireUpdatedRefs(SQLTable t, Collection<String> fields, Collection<? extends RowLike> rows) {
        fireUpdated(t, fields, rows, RowLike::getRequiredRef);
    }

    public final void fireUpdatedRows(SQLTable t, Collection<String> fields, Collection<? extends RowLike> rows) {
        fireUpdated(t, fields, rows, Transformer.nopTransformer());
    }

    final <T> void fireUpdated(SQLTable t, Collection<String> fields, Collection<T> res,
            Function<? super T, ? extends RowLike> toRL) {
        // fireEvery is asked first, so a null collection is never iterated; it always takes the
        // table-wide branch.
        if (!fireEvery(res))
            for (T id : res) {
                final RowLike r = toRL.apply(id);
                // Each row is checked against t before its event is fired, so a row from another
                // table fails instead of firing on the wrong table.
                t.check(r);
                r.fireTableModified(fields);
            }
        else
            t.getEveryRow().fireTableModified(fields);

    }

    // insert
    public final void fireInsertedIDs(SQLTable t, Collection<? extends Number> ids) {
        fireInserted(t, ids, t::createRowRef);
    }

    public final void fireInsertedRows(SQLTable t, Collection<? extends RowLike> rows) {
        fireInserted(t, rows, Transformer.nopTransformer());
    }

    final <T> void fireInserted(SQLTable t, Collection<T> res, Function<? super T, ? extends RowLike> toRL) {
        // The same null and threshold rule as for updates decides between one ROW_ADDED event per
        // row and a single table event.
        if (!fireEvery(res))
            for (T id : res) {
                final RowLike r = toRL.apply(id);
                t.check(r);
                r.fire(SQLTableEvent.Mode.ROW_ADDED);
            }
        else
            // no rows given, or too many
            t.fireTableModified();

    }

}
