/*
 * Defines the fixed set of result kinds an update can produce. Each constant runs the given Update
 * through a different method and turns the outcome into its own type, or supplies a preset value
 * when no row is touched. NOTHING reuses COUNT and IDS reuses REFS, so a change to COUNT or REFS
 * also changes them. The optional pks and ids name rows already known to the caller, and a null
 * collection means they are unknown.
 */
package org.dordanex.sql.request;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.dordanex.sql.model.ReturnedInfo;
import org.dordanex.sql.model.RowLike;
import org.dordanex.sql.model.RowRef;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.rows.EventPolicy;

/**
 * What an {@link Update} should return once executed.
 */
public abstract class UpdateReturn<R> {

    /**
     * Runs exactly like COUNT, so events still fire, then discards the count.
     */
    public static final UpdateReturn<Void> NOTHING = new UpdateReturn<Void>(null) {
        @Override
        protected Void exec(Update upd, EventPolicy fire, Collection<? extends RowLike> pks, Collection<Number> ids) throws SQLException {
            COUNT.exec(upd, fire, pks, ids);
            return null;
        }
    };

    public static final UpdateReturn<Integer> COUNT = new UpdateReturn<Integer>(0) {
        @Override
        protected Integer exec(Update upd, EventPolicy fire, Collection<? extends RowLike> pks, Collection<Number> ids) throws SQLException {
            final ReturnedInfo.Result<?> res;
            // without known rows, get the references so that the event can be fired
            if (fire.fires() && pks == null && ids == null) {
                res = upd.updateRowRefs(fire);
            } else {
                res = upd.execute(ReturnedInfo.NONE, fire, pks, ids);
            }
            return res.getCount();
        }
    };
    /**
     * Maps the references from REFS to ids of the update's table. A null list of references stays
     * null instead of becoming an empty list.
     */
    public static final UpdateReturn<List<Number>> IDS = new UpdateReturn<List<Number>>(Collections.<Number>emptyList()) {
        @Override
        protected List<Number> exec(Update upd, EventPolicy fire, Collection<? extends RowLike> pks, Collection<Number> ids) throws SQLException {
            return getResult(upd, REFS.exec(upd, fire, pks, ids));
        }

        private final List<Number> getResult(final Update upd, final List<RowRef> res) {
            return res == null ? null : RowRef.getIDs(res, upd.getTable(), new ArrayList<Number>());
        }
    };
    public static final UpdateReturn<List<RowRef>> REFS = new UpdateReturn<List<RowRef>>(Collections.<RowRef>emptyList()) {
        @Override
        protected List<RowRef> exec(Update upd, EventPolicy fire, Collection<? extends RowLike> pks, Collection<Number> ids) throws SQLException {
            return upd.updateRowRefs(fire, pks, ids).getRows();
        }
    };
    public static final UpdateReturn<List<SQLRowValues>> ROWVALUES = new UpdateReturn<List<SQLRowValues>>(Collections.<SQLRowValues>emptyList()) {
        @Override
        protected List<SQLRowValues> exec(Update upd, EventPolicy fire, Collection<? extends RowLike> pks, Collection<Number> ids) throws SQLException {
            // When only ids are known, they are turned into references of the update's table,
            // because updateRowValues takes references but not ids.
            if (pks == null && ids != null)
                pks = RowRef.getReferencesListFromIDs(upd.getTable(), ids);
            return upd.updateRowValues(fire, pks);
        }
    };

	/**
	 * Built after all five constants, so none of its elements is null, and it keeps declaration
	 * order.
	 */
	public static final List<UpdateReturn<?>> VALUES = Collections
			.unmodifiableList(Arrays.asList(NOTHING, COUNT, IDS, REFS, ROWVALUES));

    /**
     * Set once per constant, for example 0 for COUNT and an empty list for IDS.
     */
    private final R noRowRes;

    /**
     * Being private, the constructor lets only the constants inside this class exist as instances.
     */
    private UpdateReturn(R noRowRes) {
        this.noRowRes = noRowRes;
    }

    /**
     * The result matching no updated row.
     * @return <code>null</code> for {@link #NOTHING}, 0 for {@link #COUNT}, an empty list for {@link #REFS}, etc.
     */
    public final R getNoRowResult() {
        return this.noRowRes;
    }

    /**
     * Package-private, so only code in this package can run a mode. The constants may widen it to
     * protected.
     */
    abstract R exec(Update upd, EventPolicy fire, Collection<? extends RowLike> pks, Collection<Number> ids) throws SQLException;

}
