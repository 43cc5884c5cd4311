package org.dordanex.sql.model;

import java.sql.Connection;

/**
 * A {@link ConnectionHandler} that leaves the connection as it is.
 * 
 * @param <T> the type of result.
 * @param <X> the type of exception thrown by {@link #handle(SQLDataSource)}.
 */
public abstract class ConnectionHandlerNoSetup<T, X extends Exception> extends ConnectionHandler<T, X> {

    @Override
    public final void setup(final SQLDataSource ds, final Connection c) {
    }

    /**
     * setup changes nothing, so the connection can always go back to the pool unchanged.
     */
    @Override
    public final boolean canRestoreState() {
        return true;
    }

    @Override
    public final void restoreState(final SQLDataSource ds, final Connection c) {
    }
}
