/*
 * Closes the other connections on the data source, then marks each named root with the
 * "AccessExclusive" metadata, recording each step in the shared progress reference. Without
 * holdMDLockInTx, a root already marked "true" stops the handler with
 * ConcurrentAccessExclusiveSessions. With it, the check is skipped, "dummy" is written, the
 * session ID is handed out through the future, and the handler blocks on the latch until another
 * thread counts it down.
 */
package org.dordanex.sql.refactor;

import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.dordanex.sql.model.ConnectionHandlerNoSetup;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.DBSystemRoot;
import org.dordanex.sql.model.SQLDataSource;

class EngineClosure3 extends ConnectionHandlerNoSetup<Void, InterruptedException> {
    final Engine engine;
    private final AtomicReference progress;
    private final Set sortedRoots;
    private final DBSystemRoot sysRoot;
    private final boolean holdMDLockInTx;
    private final CompletableFuture lockTxSessionID;
    private final Object sessionID;
    private final CountDownLatch done;

    EngineClosure3(Engine engine, AtomicReference progress, Set sortedRoots, DBSystemRoot sysRoot, final boolean holdMDLockInTx,
            final CompletableFuture lockTxSessionID, final Object sessionID, CountDownLatch done) {
        this.engine = engine;
        this.progress = progress;
        this.sortedRoots = sortedRoots;
        this.sysRoot = sysRoot;
        this.holdMDLockInTx = holdMDLockInTx;
        this.lockTxSessionID = lockTxSessionID;
        this.sessionID = sessionID;
        this.done = done;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Void handle(SQLDataSource ds) throws SQLException, InterruptedException {
        this.engine.closeAllConnections(ds, 2);
        // Progress is updated after each stage, so a reader of the reference can tell whether
        // connections were closed or the lock was also taken.
        this.progress.set(Engine.Progress.OTHER_CONNECTIONS_CLOSED);
        // mark each root as locked, refusing if another client already holds the lock
        for (final String rootName : (Set<String>) this.sortedRoots) {
            final DBRoot r = this.sysRoot.getRoot(rootName);
            // The comparison ignores case, so any spelling of "true" counts as held; roots earlier
            // in the set's iteration order are already written when the exception is thrown.
            if (this.holdMDLockInTx || !"true".equalsIgnoreCase(r.getMetadata("AccessExclusive", true)))
                r.setMetadata("AccessExclusive", this.holdMDLockInTx ? "dummy" : "true");
            else
                throw new Engine.ConcurrentAccessExclusiveSessions(r + " lock already held by another client", null);

        }
        this.progress.set(Engine.Progress.COOPERATIVE_LOCK_ACQUIRED);
        if (this.holdMDLockInTx) {
            // The future is completed before waiting, so the thread awaiting the session ID can go
            // on while this handler stays blocked; an interruption surfaces as
            // InterruptedException.
            this.lockTxSessionID.complete(this.sessionID);
            this.done.await();
        }
        return null;
    }
}
