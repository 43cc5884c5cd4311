package org.dordanex.sql.utils;

import java.sql.SQLException;

import org.dordanex.sql.model.SQLDataSource;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.utils.cc.ITransformerExn;

/**
 * Changes of the order of the rows of a table.
 */
public final class ReOrder {

    /**
     * Whether rows may be inserted with no order.
     */
    public static enum NullsMode {
        /** The order of new rows may be empty. */
        NULLS_ALLOWED(true),
        /** The order of new rows is always computed. */
        NULLS_FORBIDDEN(false);

        private final boolean insertNull;

        private NullsMode(final boolean insertNull) {
            this.insertNull = insertNull;
        }

        public final boolean isInsertNull() {
            return this.insertNull;
        }
    }

    private ReOrder() {
    }

    /**
     * The orders of the rows are computed when needed, so new rows may have an empty one.
     * 
     * @return {@link NullsMode#NULLS_ALLOWED}.
     */
    public static NullsMode getNullsMode() {
        // Always NULLS_ALLOWED; no other mode is returned here.
        return NullsMode.NULLS_ALLOWED;
    }

    /**
     * Executes a change of rows. A change of the order field locks the table until the end of
     * the transaction, so that concurrent changes can't give two rows the same order.
     * 
     * @param <T> the type of result.
     * @param t the table.
     * @param desc what the change is, for errors.
     * @param changesOrder whether the change writes the order field.
     * @param atomic whether the change must be executed in a transaction.
     * @param exec the change.
     * @return what <code>exec</code> returns.
     * @throws SQLException if the change fails.
     */
    public static <T> T execute(final SQLTable t, final String desc, final boolean changesOrder, final boolean atomic, final ITransformerExn<SQLDataSource, T, SQLException> exec)
            throws SQLException {
        final SQLDataSource ds = t.getDBSystemRoot().getDataSource();
        // Neither writing the order nor atomic: plain connection, no transaction and no lock.
        if (!changesOrder && !atomic)
            return ds.useConnection(exec);
        // executeAtomic joins an enclosing transaction if there is one, so the lock then lasts
        // until that outer transaction ends.
        return SQLUtils.executeAtomic(ds, (final SQLDataSource d) -> {
            // Only order changes take the lock. In PostgreSQL this mode conflicts with itself and
            // with row writes, so two order changes run one after the other, while reads still
            // proceed.
            if (changesOrder)
                d.executeUpdate("LOCK TABLE " + t.getSQL() + " IN SHARE ROW EXCLUSIVE MODE");
            return exec.transformChecked(d);
        });
    }
}
