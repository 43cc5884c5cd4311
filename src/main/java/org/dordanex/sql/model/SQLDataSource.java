package org.dordanex.sql.model;

import org.dordanex.sql.utils.SQLUtils;

import org.dordanex.utils.Tuple2;

import org.dordanex.utils.cc.ITransformerExn;

import java.util.concurrent.TimeoutException;

import java.util.concurrent.TimeUnit;

import java.util.concurrent.Callable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

/**
 * A pool of connections to one database. Each thread executes its requests with the connection
 * bound to it by {@link #useConnection(ConnectionHandler)}, or with one borrowed for the request.
 */
public final class SQLDataSource extends BasicDataSource {

    public static final ScalarHandler<Object> SCALAR_HANDLER = new ScalarHandler<Object>();
    public static final MapListHandler MAP_LIST_HANDLER = new MapListHandler();
    private static final ColumnListHandler<Object> COLUMN_LIST_HANDLER = new ColumnListHandler<Object>();

    private final DBSystemRoot sysRoot;
    /**
     * The connection of the current thread's outermost useConnection(). It is set and removed only
     * there.
     */
    private final ThreadLocal<Connection> boundConnection = new ThreadLocal<Connection>();

    SQLDataSource(final DBSystemRoot sysRoot, final String url, final String login, final String password) {
        this.sysRoot = sysRoot;
        this.setUrl(url);
        this.setUsername(login);
        this.setPassword(password);
        // At most 8 connections are open at once. setMaxActive() changes this.
        this.setMaxTotal(8);
    }

    public final DBSystemRoot getSystemRoot() {
        return this.sysRoot;
    }

    /**
     * Binds a connection to the current thread while <code>h</code> runs. Nested calls use the
     * same connection.
     * 
     * @param <T> the type of result.
     * @param <X> the type of exception thrown by the handler.
     * @param h the work to do.
     * @return what <code>h</code> returns.
     * @throws X if <code>h</code> fails.
     * @throws SQLException if a request fails.
     */
    public final <T, X extends Exception> T useConnection(final ConnectionHandler<T, X> h) throws X, SQLException {
        // Nested call: reuse the bound connection and restore its state after each handler. It is
        // neither unbound nor released here, because the outermost call does that.
        final Connection bound = this.boundConnection.get();
        if (bound != null) {
            h.setup(this, bound);
            try {
                return h.handle(this);
            } finally {
                h.restoreState(this, bound);
            }
        }
        // Outermost call: borrow a connection, which waits while all connections are in use.
        final Connection c = this.getConnection();
        this.boundConnection.set(c);
        boolean reusable = false;
        try {
            h.setup(this, c);
            try {
                return h.handle(this);
            } finally {
                // Only a connection whose state was restored goes back to the pool. If the handler
                // can't restore it, or restoreState() throws, reusable stays false.
                if (h.canRestoreState()) {
                    h.restoreState(this, c);
                    reusable = true;
                }
            }
        } finally {
            // Unbound before release, so the next useConnection() on this thread borrows again
            // rather than reusing this connection.
            this.boundConnection.remove();
            if (reusable)
                c.close();
            else
                this.invalidateConnection(c);
        }
    }

    /**
     * The connection bound to the current thread.
     * 
     * @return the connection, never <code>null</code>.
     * @throws IllegalStateException if not inside {@link #useConnection(ConnectionHandler)}.
     */
    public final Connection getBoundConnection() {
        final Connection c = this.boundConnection.get();
        if (c == null)
            throw new IllegalStateException("No connection bound to " + Thread.currentThread());
        return c;
    }

    /**
     * Executes a request.
     * 
     * @param <T> the type of result.
     * @param query the SQL, with <code>?</code> for each parameter.
     * @param rsh how to read the result set.
     * @param params the values of the parameters.
     * @return what <code>rsh</code> returns, or <code>null</code> if the request returns no
     *         result set.
     * @throws IllegalStateException if the request fails.
     */
    public final <T> T execute(final String query, final ResultSetHandler<T> rsh, final Object... params) {
        try {
            return this.useConnection(new ConnectionHandlerNoSetup<T, SQLException>() {
                @Override
                public T handle(final SQLDataSource ds) throws SQLException {
                    try (final PreparedStatement stmt = ds.getBoundConnection().prepareStatement(query)) {
                        setParams(stmt, params);
                        // execute() returns false for an update count, which gives null without
                        // calling rsh.
                        return stmt.execute() ? rsh.handle(stmt.getResultSet()) : null;
                    }
                }
            });
        } catch (SQLException e) {
            throw new IllegalStateException("Couldn't execute " + query, e);
        }
    }

    private static void setParams(final PreparedStatement stmt, final Object... params) throws SQLException {
        // JDBC parameters are 1-based, so params[0] goes to the first ?.
        for (int i = 0; i < params.length; i++) {
            // the driver doesn't know java.util.Date, only its java.sql subclasses
            final boolean utilDate = params[i] != null && params[i].getClass() == java.util.Date.class;
            stmt.setObject(i + 1, utilDate ? new java.sql.Timestamp(((java.util.Date) params[i]).getTime()) : params[i]);
        }
    }

    /**
     * Executes a request and returns its rows.
     * 
     * @param query the SQL.
     * @return one map per row, column label to value.
     */
    public final List<Map<String, Object>> execute(final String query) {
        return this.execute(query, MAP_LIST_HANDLER);
    }

    /**
     * Executes a request that returns one value.
     * 
     * @param query the SQL, with <code>?</code> for each parameter.
     * @param params the values of the parameters.
     * @return the value of the first column of the first row, <code>null</code> if no row.
     */
    public final Object executeScalar(final String query, final Object... params) {
        // Also null when the first column of the first row is SQL NULL.
        return this.execute(query, SCALAR_HANDLER, params);
    }

    /**
     * Executes a request and returns its first column.
     * 
     * @param query the SQL, with <code>?</code> for each parameter.
     * @param params the values of the parameters.
     * @return the value of the first column of each row.
     */
    @SuppressWarnings("unchecked")
    public final <T> List<T> executeCol(final String query, final Object... params) {
        // The element type isn't checked, so a wrong T fails only when an element is used.
        return (List<T>) this.execute(query, COLUMN_LIST_HANDLER, params);
    }

    /**
     * Read by other threads without locking, hence volatile.
     */
    private volatile boolean cacheEnabled = false;

    /**
     * Binds a connection to the current thread while <code>c</code> runs.
     * 
     * @param <T> the type of result.
     * @param c the work to do.
     * @return what <code>c</code> returns.
     * @throws Exception if <code>c</code> fails.
     */
    public final <T> T useConnection(final Callable<T> c) throws Exception {
        return this.useConnection(new ConnectionHandlerNoSetup<T, Exception>() {
            @Override
            public T handle(final SQLDataSource ds) throws Exception {
                // c gets no argument and reaches the connection through getBoundConnection().
                return c.call();
            }
        });
    }

    /**
     * Binds a connection to the current thread while <code>f</code> runs.
     * 
     * @param <T> the type of result.
     * @param f the work to do.
     * @return what <code>f</code> returns.
     * @throws SQLException if <code>f</code> fails.
     */
    public final <T> T useConnection(final ITransformerExn<SQLDataSource, T, SQLException> f) throws SQLException {
        return this.useConnection(new ConnectionHandlerNoSetup<T, SQLException>() {
            @Override
            public T handle(final SQLDataSource ds) throws SQLException {
                return f.transformChecked(ds);
            }
        });
    }

    public final <T> T executeNoCache(final String query, final ResultSetHandler<T> rsh) {
        // Same as execute(), since nothing is cached.
        return this.execute(query, rsh);
    }

    /**
     * The transaction of the current thread.
     * 
     * @return the connection bound to this thread if a transaction is open on it, else
     *         <code>null</code>.
     */
    public final Connection getTransactionPoint() {
        final Connection c = this.boundConnection.get();
        try {
            // Auto-commit off means statements run in an open transaction.
            return c == null || c.getAutoCommit() ? null : c;
        } catch (SQLException e) {
            throw new IllegalStateException("Couldn't get transaction state", e);
        }
    }

    public final boolean isCacheEnabled() {
        return this.cacheEnabled;
    }

    /**
     * Requests are not cached, so this only records the setting.
     * 
     * @param b the setting.
     */
    public final void setCacheEnabled(final boolean b) {
        this.cacheEnabled = b;
    }

    public final int getMaxActive() {
        return this.getMaxTotal();
    }

    public final void setMaxActive(final int maxActive) {
        this.setMaxTotal(maxActive);
    }

    /**
     * How long to wait before retrying a failed connection. The pool doesn't retry, so the
     * setting is ignored.
     * 
     * @param millis the wait, negative for none.
     */
    public final void setRetryWait(final int millis) {
    }

    /**
     * Whether borrowing a connection from an exhausted pool waits for one to be returned. The
     * pool always waits (for at most its max wait), so the setting is ignored.
     * 
     * @param b the setting.
     */
    public final void setBlockWhenExhausted(final boolean b) {
    }

    /**
     * Closes the connections that are in the pool, not the borrowed ones.
     * 
     * @throws IllegalStateException if a connection couldn't be closed.
     */
    public final void invalidateIdleConnections() {
        try {
            // Each borrow takes an idle connection and invalidation destroys it, so the idle count
            // drops until zero. Borrowed connections are untouched.
            while (this.getNumIdle() > 0) {
                this.invalidateConnection(this.getConnection());
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Couldn't invalidate idle connections", e);
        }
    }

    /**
     * Waits for borrowed connections to be returned.
     * 
     * @param count the number of connections that may stay borrowed.
     * @param timeout the maximum time to wait.
     * @param unit the unit of <code>timeout</code>.
     * @throws InterruptedException if interrupted while waiting.
     * @throws TimeoutException if more than <code>count</code> connections are still borrowed
     *         after <code>timeout</code>.
     */
    public final void waitUntilActiveCountAtMost(final int count, final long timeout, final TimeUnit unit) throws InterruptedException, TimeoutException {
        // nanoTime ignores wall-clock changes. The loop polls every 20 ms until the count is low
        // enough or the time is up.
        final long end = System.nanoTime() + unit.toNanos(timeout);
        while (this.getNumActive() > count) {
            if (System.nanoTime() > end)
                throw new TimeoutException(this.getNumActive() + " active connections, expected at most " + count);
            Thread.sleep(20);
        }
    }

    /**
     * Executes a request that returns no rows, e.g. an UPDATE.
     * 
     * @param query the SQL, with <code>?</code> for each parameter.
     * @param params the values of the parameters.
     * @return the number of changed rows.
     */
    public final int executeUpdate(final String query, final Object... params) {
        try {
            return this.useConnection(new ConnectionHandlerNoSetup<Integer, SQLException>() {
                @Override
                public Integer handle(final SQLDataSource ds) throws SQLException {
                    try (final PreparedStatement stmt = ds.getBoundConnection().prepareStatement(query)) {
                        setParams(stmt, params);
                        return stmt.executeUpdate();
                    }
                }
            });
        } catch (SQLException e) {
            throw new IllegalStateException("Couldn't execute " + query, e);
        }
    }

    /**
     * Executes requests that return no rows.
     * 
     * @param queries the SQL.
     * @param atomic <code>true</code> to execute them in one transaction.
     * @return the total number of changed rows, and the number for each request.
     * @throws SQLException if a request fails.
     */
    public final Tuple2<Long, List<Integer>> executeBatch(final List<String> queries, final boolean atomic) throws SQLException {
        final ConnectionHandlerNoSetup<Tuple2<Long, List<Integer>>, SQLException> h = new ConnectionHandlerNoSetup<Tuple2<Long, List<Integer>>, SQLException>() {
            @Override
            public Tuple2<Long, List<Integer>> handle(final SQLDataSource ds) throws SQLException {
                // A long, so that summing many int counts can't overflow.
                long total = 0;
                final List<Integer> counts = new java.util.ArrayList<Integer>(queries.size());
                try (final java.sql.Statement stmt = ds.getBoundConnection().createStatement()) {
                    for (final String q : queries) {
                        // One statement runs all queries in order. The first failing query throws,
                        // and the rest aren't run.
                        final int count = stmt.executeUpdate(q);
                        counts.add(count);
                        total += count;
                    }
                }
                return new Tuple2<Long, List<Integer>>(total, counts);
            }
        };
        // When atomic is true, the handler goes to SQLUtils.executeAtomic(). Otherwise it runs on
        // a bound connection like any other request.
        return atomic ? SQLUtils.executeAtomic(this, h) : this.useConnection(h);
    }
}
