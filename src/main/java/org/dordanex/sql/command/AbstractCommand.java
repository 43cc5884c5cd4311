package org.dordanex.sql.command;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dordanex.sql.model.ConnectionHandlerNoSetup;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.DBSystemRoot;
import org.dordanex.sql.model.SQLDataSource;
import org.dordanex.sql.utils.ChangeTable;
import org.dordanex.sql.utils.SQLUtils;

/**
 * Executes structure changes.
 */
public abstract class AbstractCommand {

    /**
     * Executes changes in one transaction, then reloads the schemas they changed.
     * 
     * @param sysRoot the database.
     * @param changes the changes, <code>null</code> or empty ones are skipped.
     * @throws SQLException if a change fails, then none is kept.
     */
    public static void execute(final DBSystemRoot sysRoot, final List<? extends ChangeTable<?>> changes) throws SQLException {
        // Ordered set, so each changed schema is refetched once, in the order it was first
        // changed.
        final Set<DBRoot> roots = new LinkedHashSet<DBRoot>();
        SQLUtils.executeAtomic(sysRoot.getDataSource(), new ConnectionHandlerNoSetup<Void, SQLException>() {
            @Override
            public Void handle(final SQLDataSource ds) throws SQLException {
                // A null list throws NullPointerException here, inside the transaction; only null
                // elements are skipped.
                for (final ChangeTable<?> ct : changes) {
                    if (ct != null && !ct.isEmpty()) {
                        SQLUtils.executeScript(ct.asString(), sysRoot);
                        roots.add(ct.getRoot());
                    }
                }
                return null;
            }
        });
        // Reached only if the transaction succeeded, so a failed batch refetches nothing.
        for (final DBRoot r : roots)
            r.refetch();
    }

    /**
     * Executes changes in one transaction, then reloads the schemas they changed.
     * 
     * @param sysRoot the database.
     * @param changes the changes, in the order of execution.
     * @throws SQLException if a change fails, then none is kept.
     */
    public static void execute(final DBSystemRoot sysRoot, final ChangeTable<?>... changes) throws SQLException {
        // Null elements in the array are skipped as in the list form.
        execute(sysRoot, Arrays.asList(changes));
    }
}
