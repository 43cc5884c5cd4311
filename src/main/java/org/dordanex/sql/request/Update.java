/*
 * Wraps one prepared SQL UPDATE on one table and runs it through entry points that differ in what
 * they return: a count with optional IDs, row references, or full row values. Every path ends in
 * the private execute taking an RIDSFunction, which borrows a connection, runs the function
 * through ReOrder and then fires table events as the EventPolicy asks. When the database cannot
 * report which rows changed, the class can lock and select the primary keys first and then update
 * only those keys, or fetch the values afterwards. The query strings, table, field names and the
 * select-and-update function are set once in the constructor and never changed.
 */
package org.dordanex.sql.request;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.dordanex.sql.model.ReturnedInfo;
import org.dordanex.sql.model.ReturnedInfo.Result;
import org.dordanex.sql.model.ReturnedInfoProvider;
import org.dordanex.sql.model.RowLike;
import org.dordanex.sql.model.RowRef;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLRowAccessor;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.TableRowRefs;
import org.dordanex.sql.model.Where;
import org.dordanex.sql.rows.AbstractRowsAndColumns;
import org.dordanex.sql.rows.EventPolicy;
import org.dordanex.sql.rsh.RowRefListRSH;
import org.dordanex.sql.utils.ReOrder;
import org.dordanex.sql.utils.SQLUtils;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ExceptionUtils;
import org.dordanex.utils.cc.CustomEquals;

@Immutable
public class Update implements IUpdate {

    /**
     * Holds the number of updated rows and, when known, their IDs; the list constructor takes the
     * count from the list size.
     */
    @Immutable
    public static final class UpdateResult {
        private final int count;
        private final List<Number> ids;

        UpdateResult(final List<Number> ids) {
            this(ids.size(), ids);
        }

        /**
         * A zero count still gives known IDs, e.g. new UpdateResult(0) has an empty ID list while
         * new UpdateResult(3) has null IDs.
         */
        UpdateResult(final int count) {
            // ids null if we don't know which are those IDs
            this(count, count == 0 ? Collections.emptyList() : null);
        }

        private UpdateResult(final int count, final List<Number> ids) {
            super();
            this.count = count;
            this.ids = ids;
        }

        public final int getCount() {
            return this.count;
        }

        // null if this object was built using a non-zero count
        public final List<Number> getIDs() {
            return this.ids;
        }

        @Override
        public String toString() {
            // The suffix appears whenever the IDs are known, so a zero-count result prints
            // "UpdateResult for 0 row(s) with IDs".
            return this.getClass().getSimpleName() + " for " + this.getCount() + " row(s)" + (this.getIDs() == null ? "" : " with IDs");
        }
    }

    /**
     * Shared shape of every update strategy: a function of the data source returning a Result of
     * rows of type R, run by the private execute.
     */
    private interface RIDSFunction<R extends RowLike> extends SQLUtils.DSFunction<Result<R>> {
    }

    /**
     * Selects the primary key fields of the rows matching lockWhere with an UPDATE lock, then
     * updates exactly those keys. If nothing matches, no update is sent and an empty result comes
     * back. Both callers run it atomically, so the lock lasts until the update is done.
     */
    private static final RIDSFunction<RowRef> createSelectAndUpdate(final SQLTable t, final String queryNoLockWhere, final Where lockWhere) {
        return ds -> {
            final SQLSelect sel = new SQLSelect();
            sel.addAllSelect(t.getPrimaryKeyFields());
            sel.setWhere(lockWhere);
            sel.setLockStrength(SQLSelect.LockStrength.UPDATE);
            final List<RowRef> res = RowRefListRSH.get(t).createFetcher(sel, false).fetch();
            if (!res.isEmpty()) {
                // Appending a where on the locked keys to the lock-free query makes the update
                // touch only the selected rows, so the returned refs describe what changed.
                final String updWherePK = Where.inRowLike(t, res).appendTo(queryNoLockWhere);
                final int count = ReturnedInfo.NONE.execute(updWherePK, t).getCount();
                // Fails if the update count differs from the locked rows, e.g. 5 rows locked but 4
                // updated.
                ExceptionUtils.requireEquals(res.size(), count, "Count mismatch");
            }
            return ReturnedInfo.createResult(res);
        };
    }

    private final ReturnedInfoProvider returnProvider;
    private final String fullQuery;
    // locks and selects the primary keys, then updates those rows ; null if there's no query without the lock where
    private final RIDSFunction<RowRef> selectAndUpdate;
    private final SQLTable t;
    private final Set<String> fields;
    private final MetadataModeAndUser metadata;

    Update(final ReturnedInfoProvider returnProvider, final String fullQuery, final String queryNoLockWhere, final Where lockWhere, final SQLTable t, final Set<String> fields,
            final MetadataModeAndUser metadata) {
        super();
        this.returnProvider = returnProvider;
        this.fullQuery = fullQuery;
        // Only built when a lock-free query was supplied; hasSelectPK reports whether it exists.
        this.selectAndUpdate = queryNoLockWhere == null ? null : createSelectAndUpdate(t, queryNoLockWhere, lockWhere);
        this.t = t;
        this.fields = CollectionUtils.toImmutableSet(fields);
        this.metadata = metadata;
    }

    /**
     * Asks the provider how the database can report updated rows for this table; fetchRow true
     * asks for full values rather than references.
     */
    protected final ReturnedInfo<?> getReturnedInfo(final boolean fetchRow) {
        return this.returnProvider.getUpdateReturnedInfo(this.getTable(), fetchRow);
    }

    @Override
    public final String getQuery() {
        return this.fullQuery;
    }

    final boolean hasSelectPK() {
        if (selectAndUpdate != null)
            return true;
        return false;
    }

    @Override
    public final SQLTable getTable() {
        return this.t;
    }

    @Override
    public final Set<String> getFieldsNames() {
        return this.fields;
    }

    /**
     * Only looks at the field names, not at the query text.
     */
    public final boolean isEmpty() {
        return this.getFieldsNames().isEmpty();
    }

    public final MetadataModeAndUser getMetadata() {
        return this.metadata;
    }

    public final UpdateResult execute() throws SQLException {
        return this.execute(EventPolicy.FIRE, null);
    }

    public final UpdateResult executeNoEvent() throws SQLException {
        return this.execute(EventPolicy.NO_FIRE, null);
    }

    // ids : specific rows that triggered this update
    public final UpdateResult execute(final EventPolicy fireTableEvent, final Collection<? extends Number> ids) throws SQLException {
        // Results are built, in order of preference, from rows returned by the database, then from
        // the caller's ids, then from the count alone. With no returned rows and ids [4, 7], the
        // result has count 2 whatever the database counted.
        final Result<?> res = this.executeWithIDs(this.getReturnedInfo(false), fireTableEvent, ids);
        if (res.getRows() != null) {
            return new UpdateResult(SQLRowAccessor.getIDs(res.getRows(), new ArrayList<Number>()));
        } else if (ids != null) {
            return new UpdateResult(new ArrayList<Number>(ids));
        } else {
            return new UpdateResult(res.getCount());
        }
    }

    public final <R extends RowLike> Result<R> executeWithIDs(ReturnedInfo<R> r, final EventPolicy fireTableEvent, final Collection<? extends Number> ids) throws SQLException {
        return this.execute(r, fireTableEvent, null, ids);
    }

    public final <R extends RowLike> Result<R> execute(ReturnedInfo<R> r, final EventPolicy fireTableEvent) throws SQLException {
        return this.execute(r, fireTableEvent, null);
    }

    public final <R extends RowLike> Result<R> execute(ReturnedInfo<R> r, final EventPolicy fireTableEvent, final Collection<? extends RowLike> pks) throws SQLException {
        return this.execute(r, fireTableEvent, pks, null);
    }

    // ids : specific rows that triggered this update
    final <R extends RowLike> Result<R> execute(ReturnedInfo<R> r, final EventPolicy fireTableEvent, final Collection<? extends RowLike> pks,
            final Collection<? extends Number> ids) throws SQLException {
        // Event firing picks rows first, then ids, then pks, so giving both pks and ids is not
        // supported.
        assert pks == null || ids == null : "Would have to check coherence and change the code that fires event";
        return this.execute(this.createUpdateFunction(r), false, fireTableEvent, pks, ids);
    }

    private final <R extends RowLike> RIDSFunction<R> createUpdateFunction(ReturnedInfo<R> r) {
        return ds -> r.execute(this.getQuery(), this.getTable());
    }

    // pks & ids : specific rows that triggered this update
    private final <R extends RowLike> Result<R> execute(RIDSFunction<R> r, final boolean atomic, final EventPolicy fireTableEvent, final Collection<? extends RowLike> pks,
            final Collection<? extends Number> ids) throws SQLException {
        final SQLField orderField = this.getTable().getOrderField();
        // True only when the table has an order field and this update sets it; ReOrder receives
        // this flag.
        final boolean changesOrder = orderField != null && this.getFieldsNames().contains(orderField.getName());
        // The function and the event firing run while the same connection is in use.
        return this.getTable().getDBSystemRoot().getDataSource().useConnection(ds -> {
            final Result<R> res = ReOrder.execute(this.getTable(), "Update.execute()", changesOrder, atomic, r);
            // The returned rows must be among the rows the caller named, when the caller named
            // any.
            assert ids == null || res.getRows() == null || ids.containsAll(RowLike.getIDs(res.getRows())) : "Updated some unknown rows";
            assert pks == null || res.getRows() == null || CustomEquals.containsAll(pks, res.getRows(), RowLike::isSameRow) : "Updated some unknown rows";
            // No event is fired when nothing was updated; otherwise the most precise information
            // available is sent.
            if (fireTableEvent.fires() && res.getCount() > 0) {
                if (res.getRows() != null) {
                    fireTableEvent.fireUpdatedRows(this.getTable(), this.getFieldsNames(), res.getRows());
                } else if (ids != null) {
                    fireTableEvent.fireUpdatedIDs(this.getTable(), this.getFieldsNames(), ids);
                } else {
                    fireTableEvent.fireUpdatedRefs(this.getTable(), this.getFieldsNames(), pks);
                }
            }

            return res;
        });
    }

    public final List<SQLRowValues> updateRowValues(final EventPolicy fire) throws SQLException {
        return this.updateRowValues(fire, null);
    }

    // pks : specific rows that triggered this update
    public final List<SQLRowValues> updateRowValues(final EventPolicy fire, final Collection<? extends RowLike> pks) throws SQLException {
        final SQLTable t = this.getTable();
        final ReturnedInfo<?> returnedInfo = this.getReturnedInfo(true);
        // if the DB can return the values, use them
        final Optional<ReturnedInfo<SQLRowValues>> casted = returnedInfo.cast(SQLRowValues.class);
        if (casted.isPresent())
            return this.execute(casted.get(), fire, pks).getRows();

        assert returnedInfo.getRowLikeClass() == null || returnedInfo.getRowLikeClass() == RowRef.class;
        // Otherwise the update and the later fetch share one transaction, and events are fired
        // only once the values are loaded.
        return SQLUtils.executeAtomic(t.getDBSystemRoot().getDataSource(), ds -> {
            final List<SQLRowValues> res = this.updateRowValuesInTx(pks, returnedInfo);

            if (fire.fires())
                fire.fireUpdatedRows(t, this.getFieldsNames(), res);
            return res;
        });
    }

    private List<SQLRowValues> updateRowValuesInTx(final Collection<? extends RowLike> pks, final ReturnedInfo<?> returnedInfo) throws SQLException {
        final RIDSFunction<?> f;
        final boolean atomic;
        // Select-and-update is used only when the caller gave no pks, the database reports no rows
        // (null row class) and a lock-free query exists. It must be atomic so the select lock
        // holds through the update; otherwise a plain update runs, yielding refs or nothing.
        if (pks == null && returnedInfo.getRowLikeClass() == null && this.hasSelectPK()) {
            f = this.selectAndUpdate;
            atomic = true;
        } else {
            f = this.createUpdateFunction(returnedInfo);
            atomic = false;
        }
        // events are fired by updateRowValues() once the values are fetched
        final EventPolicy fire = EventPolicy.NO_FIRE;
        final List<? extends RowLike> updated = this.execute(f, atomic, fire, null, null).getRows();
        // Rows are missing only when the database reports none and the plain update was used;
        // select-and-update always returns its locked refs.
        assert (updated == null) == (returnedInfo.getRowLikeClass() == null && f != this.selectAndUpdate);
        // Values are loaded for the table from the returned refs, with the caller's pks also
        // passed for the case where no refs came back.
        return AbstractRowsAndColumns.fetch(this.getTable(), updated, pks);
    }

    /**
     * Execute the update and return the references of the updated rows.
     * 
     * @param fire how to fire the table event.
     * @return the updated references, or only the count if they are unknown.
     * @throws SQLException
     */
    public final Result<RowRef> updateRowRefs(final EventPolicy fire) throws SQLException {
        return this.updateRowRefs(fire, null);
    }

    public final Result<RowRef> updateRowRefs(final EventPolicy fire, final Collection<? extends RowLike> pks) throws SQLException {
        return this.updateRowRefs(fire, pks, null);
    }

    // pks : specific rows that triggered this update
    protected final Result<RowRef> updateRowRefs(final EventPolicy fire, final Collection<? extends RowLike> pks, final Collection<Number> ids) throws SQLException {
        // use most efficient method
        final ReturnedInfo<?> returnedInfo = this.getReturnedInfo(false);
        final Optional<ReturnedInfo<RowRef>> casted = returnedInfo.cast(RowRef.class);
        if (casted.isPresent()) {
            return this.execute(casted.get(), fire, null);
        }

        assert returnedInfo.getRowLikeClass() == null;
        final List<RowRef> refs;
        if (pks != null) {
            // All pks must belong to this table, otherwise requireSame fails with "table
            // mismatch".
            final TableRowRefs tableRefs = TableRowRefs.create(pks, true);
            ExceptionUtils.requireSame(this.getTable(), tableRefs.getTable(), "table mismatch");
            refs = new ArrayList<>(tableRefs.getRowRefs());
        } else if (ids != null) {
            refs = RowRef.getReferencesListFromIDs(this.getTable(), ids);
        } else if (this.hasSelectPK()) {
            return this.execute(this.selectAndUpdate, true, fire, null, null);
        } else {
            // don't know which
            refs = null;
        }
        // The known refs are passed as pks so the assertion and the update event use them.
        final Result<?> res = this.execute(returnedInfo, fire, refs);
        assert res.getRows() == null : "Could have just used values returned by the DB";
        // When refs are known the result is built from them rather than from the database count;
        // otherwise only the count is kept.
        return refs == null ? ReturnedInfo.createResult(res.getCount()) : ReturnedInfo.createResult(refs);
    }

    public final <R> R update(UpdateReturn<R> mode, final EventPolicy fire, final Collection<? extends RowLike> pks) throws SQLException {
        // The mode chooses which execute variant runs and what form of result is returned; here
        // only pks are given.
        return mode.exec(this, fire, pks, null);
    }

    public final <R> R updateWithIDs(UpdateReturn<R> mode, final EventPolicy fire, Collection<Number> ids) throws SQLException {
        return mode.exec(this, fire, null, ids);
    }

    // boolean form of updateWithIDs, as UpdateSupport calls it
    public final <R> R updateWithIDs(UpdateReturn<R> mode, final boolean fire, Collection<Number> ids) throws SQLException {
        // Converts the flag with EventPolicy.fromBoolean and delegates to the EventPolicy form.
        return this.updateWithIDs(mode, EventPolicy.fromBoolean(fire), ids);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": " + this.getQuery();
    }
}
