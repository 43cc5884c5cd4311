/*
 * Takes a cooperative lock on several roots through one data-source connection by writing an
 * AccessExclusive metadata value on each root, in the order given. Without holding in a
 * transaction, a root already marked "true" stops the run with ConcurrentAccessExclusiveSessions.
 * When holding, a placeholder value is written instead, the session ID is published through the
 * future, and the thread then waits on the latch, which keeps the transaction and its row locks
 * open until another thread counts the latch down.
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
import org.dordanex.sql.model.SQLSelect;

/**
 * Marks every root as AccessExclusive in one transaction, in the given order, and in transaction
 * mode holds that transaction open until done is released.
 */
class LockRootsClosure extends ConnectionHandlerNoSetup<Void, InterruptedException> {

    final Engine engine;
    private final Set<String> sortedRoots;
    private final DBSystemRoot sysRoot;
    private final boolean holdMDLockInTx;
    private final AtomicReference<Engine.Progress> progress;
    private final CompletableFuture<Object> lockTxSessionID;
    private final Object sessionID;
    private final CountDownLatch done;

    LockRootsClosure(final Engine engine, Set<String> sortedRoots, DBSystemRoot sysRoot, boolean holdMDLockInTx, AtomicReference<Engine.Progress> progress, CompletableFuture<Object> lockTxSessionID, Object sessionID, CountDownLatch done) {
        super();
        this.engine = engine;
        this.sortedRoots = sortedRoots;
        this.sysRoot = sysRoot;
        this.holdMDLockInTx = holdMDLockInTx;
        this.progress = progress;
        this.lockTxSessionID = lockTxSessionID;
        this.sessionID = sessionID;
        this.done = done;
    }

    @Override
    public Void handle(SQLDataSource ds) throws SQLException, InterruptedException {
        for (String rootName : sortedRoots) {
            final DBRoot r = sysRoot.getRoot(rootName);
            // The read uses UPDATE lock strength, so the metadata row is locked for this
            // transaction before it is overwritten below.
            if (!holdMDLockInTx && "true".equalsIgnoreCase(r.getMetadata("AccessExclusive", SQLSelect.LockStrength.UPDATE)))
                throw new Engine.ConcurrentAccessExclusiveSessions(r + " lock already held by another client", null);
            // In hold mode the row lock guards the root, so the value written doesn't matter.
            // Otherwise "true" is the marker that other clients test for.
            r.setMetadata("AccessExclusive", holdMDLockInTx ? "dummy" : "true");
        }

        // Progress is set only after every root has been marked; an exception thrown by the check
        // above leaves it unchanged.
        this.progress.set(Engine.Progress.COOPERATIVE_LOCK_ACQUIRED);
        if (holdMDLockInTx) {
            // The future is completed before blocking, so the thread waiting on it gets this
            // session's ID. await returns once done reaches zero and throws InterruptedException
            // if the thread is interrupted.
            this.lockTxSessionID.complete(sessionID);
            // block until done
            this.done.await();
        }
        return null;
    }
}
