package org.dordanex.sql.model;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Work done with the connection bound to the current thread, see
 * {@link SQLDataSource#useConnection(ConnectionHandler)}.
 * 
 * @param <T> the type of result.
 * @param <X> the type of exception thrown by {@link #handle(SQLDataSource)}.
 */
public abstract class ConnectionHandler<T, X extends Exception> {

    /**
     * Prepares the connection before {@link #handle(SQLDataSource)}.
     * 
     * @param ds the data source.
     * @param c the connection.
     * @throws SQLException if the connection cannot be set up.
     */
    public abstract void setup(SQLDataSource ds, Connection c) throws SQLException;

    /**
     * The work, executed with the thread-bound connection.
     * 
     * @param ds the data source to execute requests with.
     * @return the result.
     * @throws X if the work fails.
     * @throws SQLException if a request fails.
     */
    public abstract T handle(SQLDataSource ds) throws X, SQLException;

    /**
     * Whether {@link #restoreState(SQLDataSource, Connection)} can undo
     * {@link #setup(SQLDataSource, Connection)}. If not, the connection is closed afterwards
     * instead of going back to the pool.
     * 
     * @return <code>true</code> if the connection can be reused.
     */
    public abstract boolean canRestoreState();

    /**
     * Undoes {@link #setup(SQLDataSource, Connection)}.
     * 
     * @param ds the data source.
     * @param c the connection.
     * @throws SQLException if the connection cannot be restored.
     */
    public abstract void restoreState(SQLDataSource ds, Connection c) throws SQLException;
}
