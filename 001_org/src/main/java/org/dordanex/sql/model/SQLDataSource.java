package org.dordanex.sql.model;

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
    private final ThreadLocal<Connection> boundConnection = new ThreadLocal<Connection>();

    SQLDataSource(final DBSystemRoot sysRoot, final String url, final String login, final String password) {
        this.sysRoot = sysRoot;
        this.setUrl(url);
        this.setUsername(login);
        this.setPassword(password);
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
        final Connection bound = this.boundConnection.get();
        if (bound != null) {
            h.setup(this, bound);
            try {
                return h.handle(this);
            } finally {
                h.restoreState(this, bound);
            }
        }
        final Connection c = this.getConnection();
        this.boundConnection.set(c);
        boolean reusable = false;
        try {
            h.setup(this, c);
            try {
                return h.handle(this);
            } finally {
                if (h.canRestoreState()) {
                    h.restoreState(this, c);
                    reusable = true;
                }
            }
        } finally {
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
                        for (int i = 0; i < params.length; i++) {
                            stmt.setObject(i + 1, params[i]);
                        }
                        return stmt.execute() ? rsh.handle(stmt.getResultSet()) : null;
                    }
                }
            });
        } catch (SQLException e) {
            throw new IllegalStateException("Couldn't execute " + query, e);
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
        return this.execute(query, SCALAR_HANDLER, params);
    }

    /**
     * Executes a request and returns its first column.
     * 
     * @param query the SQL, with <code>?</code> for each parameter.
     * @param params the values of the parameters.
     * @return the value of the first column of each row.
     */
    public final List<Object> executeCol(final String query, final Object... params) {
        return this.execute(query, COLUMN_LIST_HANDLER, params);
    }
}
