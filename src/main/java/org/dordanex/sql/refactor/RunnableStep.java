package org.dordanex.sql.refactor;

import java.sql.SQLException;

import org.dordanex.sql.model.DBSystemRoot;
import org.dordanex.utils.cc.IExnClosure;

/**
 * A step of an upgrade that isn't logged, executed once for the whole database each time it's
 * needed.
 */
public final class RunnableStep extends DBUpgradeStep {

    private final IExnClosure<DBSystemRoot, SQLException> closure;

    public RunnableStep(final String id, final IExnClosure<DBSystemRoot, SQLException> closure) {
        super(id);
        this.closure = closure;
    }

    public final void execute(final DBSystemRoot sysRoot) throws SQLException {
        this.closure.executeChecked(sysRoot);
    }
}
