package org.dordanex.sql.utils;

import org.dordanex.utils.cc.ITransformerExn;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dordanex.sql.model.ConnectionHandler;
import org.dordanex.sql.model.ConnectionHandlerNoSetup;
import org.dordanex.sql.model.DBSystemRoot;
import org.dordanex.sql.model.SQLDataSource;

/**
 * Transactions and scripts.
 */
public final class SQLUtils {

    private SQLUtils() {
    }

    /**
     * Executes <code>h</code> in a transaction : committed if it returns, rolled back if it
     * throws. Inside a transaction already, <code>h</code> just takes part in it.
     * 
     * @param <T> the type of result.
     * @param <X> the type of exception thrown by the handler.
     * @param ds the data source.
     * @param h the work to do.
     * @return what <code>h</code> returns.
     * @throws X if <code>h</code> fails.
     * @throws SQLException if a request or the commit fails.
     */
    public static <T, X extends Exception> T executeAtomic(final SQLDataSource ds, final ConnectionHandlerNoSetup<T, X> h) throws X, SQLException {
        return ds.useConnection(new ConnectionHandler<T, X>() {
            // True only if this handler turned autocommit off. Only then does it commit, roll back
            // and restore.
            private boolean started = false;

            @Override
            public void setup(final SQLDataSource ds, final Connection c) throws SQLException {
                // Autocommit already off means an enclosing transaction; it is left to whoever
                // opened it.
                if (c.getAutoCommit()) {
                    c.setAutoCommit(false);
                    this.started = true;
                }
            }

            @Override
            public T handle(final SQLDataSource ds) throws X, SQLException {
                // Joined transaction: no commit or rollback here, and any exception goes to the
                // owner.
                if (!this.started)
                    return h.handle(ds);
                final Connection c = ds.getBoundConnection();
                // A flag rather than a catch, so any throwable, including a failing commit, leads
                // to a rollback and still propagates unchanged.
                boolean done = false;
                try {
                    final T res = h.handle(ds);
                    c.commit();
                    done = true;
                    return res;
                } finally {
                    // If rollback itself throws, that exception is the one propagated.
                    if (!done)
                        c.rollback();
                }
            }

            @Override
            public boolean canRestoreState() {
                return true;
            }

            @Override
            public void restoreState(final SQLDataSource ds, final Connection c) throws SQLException {
                // Only turned back on if this handler turned it off, so an enclosing transaction
                // keeps autocommit off.
                if (this.started)
                    c.setAutoCommit(true);
            }
        });
    }

    /**
     * Executes SQL statements separated by semicolons, e.g. the content of a schema file.
     * 
     * @param script the statements, taking no parameter.
     * @param sysRoot the database.
     * @throws SQLException if a statement fails.
     */
    public static void executeScript(final String script, final DBSystemRoot sysRoot) throws SQLException {
        sysRoot.getDataSource().useConnection(new ConnectionHandlerNoSetup<Void, SQLException>() {
            @Override
            public Void handle(final SQLDataSource ds) throws SQLException {
                // The whole script goes to the driver in one execute call; no splitting and no
                // transaction happen here.
                try (final Statement stmt = ds.getBoundConnection().createStatement()) {
                    stmt.execute(script);
                }
                return null;
            }
        });
    }

    /**
     * Work done with a data source.
     * 
     * @param <T> the type of result.
     */
    @FunctionalInterface
    public static interface DSFunction<T> extends ITransformerExn<SQLDataSource, T, SQLException> {
    }

    /**
     * Executes work in a transaction, see {@link #executeAtomic(SQLDataSource, ConnectionHandlerNoSetup)}.
     * 
     * @param <T> the type of result.
     * @param <X> the type of exception thrown by the work.
     * @param ds the data source.
     * @param f the work.
     * @return what <code>f</code> returns.
     * @throws X if <code>f</code> fails.
     * @throws SQLException if the transaction fails.
     */
    public static <T, X extends Exception> T executeAtomic(final SQLDataSource ds, final ITransformerExn<SQLDataSource, T, X> f) throws X, SQLException {
        // Adapts f to a handler so it gets the same commit and rollback handling; exceptions of
        // type X pass through unchanged.
        return executeAtomic(ds, new ConnectionHandlerNoSetup<T, X>() {
            @Override
            public T handle(final SQLDataSource ds) throws X {
                return f.transformChecked(ds);
            }
        });
    }
}
