package org.dordanex.sql.utils;

import java.sql.SQLException;

import org.dordanex.sql.model.SQLDataSource;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.utils.cc.ITransformerExn;

/**
 * Changes of the order of the rows of a table.
 */
public final class ReOrder {

    private ReOrder() {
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
        if (!changesOrder && !atomic)
            return ds.useConnection(exec);
        return SQLUtils.executeAtomic(ds, (final SQLDataSource d) -> {
            if (changesOrder)
                d.executeUpdate("LOCK TABLE " + t.getSQL() + " IN SHARE ROW EXCLUSIVE MODE");
            return exec.transformChecked(d);
        });
    }
}
