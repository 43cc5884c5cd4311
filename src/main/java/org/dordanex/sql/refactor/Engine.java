/*
 * Applies an ordered list of upgrade steps, made of change sets and runnable steps, to one or more
 * database roots, and records each executed change set in a per-root log table. The public execute
 * methods can first stamp the application name in each root's metadata, then work out which change
 * sets each root needs, borrow a connection and call _execute. That method starts a thread running
 * lock, which shrinks the pool, takes cooperative locks, publishes its session ID through a
 * CompletableFuture and then waits on a latch. Meanwhile the calling thread optionally blocks new
 * server connections, rejects other live sessions and runs the protected execute, which validates
 * the log tables, makes a backup, then runs the steps in list order while watching the pool size.
 * Counting the latch down in a finally block releases the locks, and the configuration fields are
 * guarded by the instance monitor.
 */
package org.dordanex.sql.refactor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.dordanex.sql.model.ConnectionHandler;
import org.dordanex.sql.model.ConnectionHandlerNoSetup;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.DBStructureItem;
import org.dordanex.sql.model.DBSystemRoot;
import org.dordanex.sql.model.SQLDataSource;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLRowAccessor;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.Where;
import org.dordanex.sql.request.Update;
import org.dordanex.sql.rows.EventPolicy;
import org.dordanex.sql.rsh.SQLRowListRSH;
import org.dordanex.sql.utils.Copy;
import org.dordanex.sql.utils.SQLUtils;
import org.dordanex.utils.CollectionMap2;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ExceptionUtils;
import org.dordanex.utils.FeatureMode;
import org.dordanex.utils.ListMap;
import org.dordanex.utils.MapDiff;
import org.dordanex.utils.StreamUtils;
import org.dordanex.utils.StringUtils;

public final class Engine {
	
	/**
	 * Base type for failures to get the database to this engine alone; _execute rethrows such a
	 * cause from the lock thread without wrapping it.
	 */
	public static class ConcurrentSessionsException extends IllegalStateException {
        public ConcurrentSessionsException(String s) {
	           super(s);
	        }
	        
	        public ConcurrentSessionsException(String message, Throwable sqlExn) {
	           super(message, sqlExn);
	        }
	    }
	    
	    /**
	     * Raised by _execute when lock acquisition failed before the lock thread had closed the
	     * other pooled connections, that is while progress was still below
	     * OTHER_CONNECTIONS_CLOSED.
	     */
	    public static class ConcurrentSessionsInSameDS extends ConcurrentSessionsException {
	        public ConcurrentSessionsInSameDS(Throwable sqlExn) {
	           super("the datasource is used by another method", sqlExn);
	        }
	    }

	    /**
	     * Raised when the server's session list still holds sessions other than the lock session
	     * and concurrent sessions are not allowed; each map is one row of the sessions query.
	     */
	    public static class ConcurrentSessionsInServer extends ConcurrentSessionsException {

	        private final List<Map<String, ?>> sessions;

	        public ConcurrentSessionsInServer(List<Map<String, ?>> sessions) {
	           super("Other sessions still active on the server : " + sessions);
	           // The only throwing site, in _execute's handler, creates this exception only when
	           // the filtered list is non-empty.
	           assert !sessions.isEmpty();
	           this.sessions = sessions;
	        }
	        
	        public final List<Map<String, ?>> getSessions() {
	           return this.sessions;
	        }
	    }
	    
	    /**
	     * Raised when the lock thread had already closed the other connections but the session ID
	     * then failed to arrive in time, or failed with an error that is not a
	     * ConcurrentSessionsException.
	     */
	    public static class ConcurrentAccessExclusiveSessions extends ConcurrentSessionsException {
	        public ConcurrentAccessExclusiveSessions(String msg, Throwable sqlExn) {
	           super(msg, sqlExn);
	        }
	    }

	    /**
	     * Raised by checkLogTable when log rows are still in STARTED status, meaning a change set
	     * began but was never marked done; the message tells the operator to undo it and set the
	     * status to REVERTED.
	     */
	    public static class InterruptedChangeSet extends IllegalStateException {
	        private List<String> startedCS;
	        public InterruptedChangeSet(SQLTable logTable, List<String> startedCS) {
	           super("Some change set haven't finished in " + logTable + " : " + startedCS + ". Please revert them, and UPDATE the field STATE to '" + LogEntry.Status.REVERTED.name() + "'.");
	           // This is an unmodifiable view over the caller's list, not a copy.
	           this.startedCS = Collections.unmodifiableList(startedCS);
	        }
	        
	        public final List<String> getInterruptedIDs() {
	           return this.startedCS;
	        }
	    }
	    
	    /**
	     * Stages the lock thread passes through, in this declared order; _execute compares the
	     * reached stage with OTHER_CONNECTIONS_CLOSED through compareTo, so reordering the
	     * constants changes which exception is thrown.
	     */
	    enum Progress {
	        INIT, STARTED, CONNECTION_BORROWED, OTHER_CONNECTIONS_CLOSED, COOPERATIVE_LOCK_ACQUIRED
	    }
	    
	    /**
	     * Metadata key under which each root keeps a JSON object mapping application names to the
	     * ISO local date of their last run.
	     */
	    static final String APP_MD_NAME = Engine.class.getName() + "_apps";
	    /**
	     * Same text as the metadata key that lock sets to "false" on every locked root once the
	     * latch is released.
	     */
	    private static final String ACCESS_EXCLUSIVE_MD_NAME = "AccessExclusive";
	    
	/**
	 * Immutable copy of the steps in constructor order, which is also the order in which they
	 * execute.
	 */
	private final List<DBUpgradeStep> changes;
    /**
     * Number of RunnableStep entries; getChangesCount subtracts it from the list size to count the
     * remaining steps as change sets.
     */
    private final int runnableStepCount;
    /**
     * A null directory means no backup; setBackupMode and setBackupSyntax then throw.
     */
    private final Path backupDir;

    @GuardedBy("this")
    private Copy.FileExistsMode backupMode;

    @GuardedBy("this")
    private SQLSyntax backupSyntax;

    /**
     * The wait is applied per root: with 3 roots and the default of 4000, _execute waits up to
     * 12000 ms for the lock session ID.
     */
    @GuardedBy("this")
    private int lockWaitInMillis;

    /**
     * REQUIRED fails when the syntax has no query to disallow connections, ALLOWED only prints a
     * notice in that case, and FORBIDDEN never tries to block connections.
     */
    @GuardedBy("this")
    private FeatureMode exclusiveDBMS;

    /**
     * When false, _execute aborts with ConcurrentSessionsInServer if any other server session is
     * found once the locks are held.
     */
    @GuardedBy("this")
    private boolean concurrentSessionsAllowed;

    /**
     * Consulted only when a change set fails on a DBMS with transactional DDL: true writes the
     * REVERTED row itself, false prints the update query instead.
     */
    @GuardedBy("this")
    private boolean allowRevert;
	    
    /**
     * Destination of all progress messages; it is never null because setPrintStream replaces null
     * with a discarding stream.
     */
    @GuardedBy("this")
    private PrintStream out;

    /**
     * When non-null, every execute run records today's date under this name in each root's
     * metadata before any change is applied.
     */
    @GuardedBy("this")
    private String appName;
	    
    /**
     * Delegates to the list constructor, which copies the array's elements.
     */
    public Engine(Path backupDir, DBUpgradeStep... changes) {
           this(backupDir, Arrays.asList(changes));
        }
        
        /**
         * Defaults: output to System.out, backup files renamed when they already exist, exclusive
         * DBMS access required, 4000 ms lock wait per root, no concurrent sessions, revert
         * allowed.
         */
        public Engine(Path backupDir, List<? extends DBUpgradeStep> changes) {
           this.out = System.out;
           this.changes = Collections.unmodifiableList(new ArrayList<>(changes));
           // Counted once here, because the list cannot change after construction.
           this.runnableStepCount = (int)this.changes.stream().filter(i -> i instanceof RunnableStep).count();
           this.backupDir = backupDir;
           this.backupMode = Copy.FileExistsMode.RENAME;
           this.setExclusiveDBMS(FeatureMode.REQUIRED);
           this.lockWaitInMillis = 4000;
           this.setConcurrentSessionsAllowed(false);
           this.allowRevert = true;
        }
        
        public final List<DBUpgradeStep> getSteps() {
           return this.changes;
        }
        
        /**
         * For example, 10 steps of which 3 are runnable gives 7.
         */
        public final int getChangesCount() {
           return this.getSteps().size() - this.runnableStepCount;
        }
        
        /**
         * Convenience for one root; when the root needs no change set it returns an empty list
         * rather than null.
         */
        public final List<ChangeSet> getChanges(DBRoot root) {
           Set<String> roots = Collections.singleton(root.getName());
           return this.getChanges(root.getDBSystemRoot(), roots).getOrDefault(root.getName(), Collections.emptyList());
        }
        
        /**
         * Builds, for each root name, the change sets to run there, by asking each change set in
         * step order which of the given roots it must execute in. Each list keeps step order, and
         * roots needing nothing are absent from the map, so an empty map means there is nothing to
         * do.
         */
        public final Map<String, List<ChangeSet>> getChanges(DBSystemRoot sysRoot, Collection<String> rootsNames) {
           if (rootsNames.isEmpty()) {
              return Collections.emptyMap();
           } else {
              // distinct keeps a repeated root name from making a change set report that root
              // twice.
              List<DBRoot> roots = (List)rootsNames.stream().distinct().map((n) -> {
                 return sysRoot.getRoot(n);
              }).collect(Collectors.toList());
              ListMap<String, ChangeSet> res = new ListMap();
              Iterator<DBUpgradeStep> stepIter = this.getSteps().iterator();
              
              while(stepIter.hasNext()) {
                 DBUpgradeStep step = stepIter.next();
                 if (step instanceof ChangeSet) {
                    ChangeSet cs = (ChangeSet)step;
                    Iterator<String> rootIter = cs.getRootsToExecuteIn(roots).iterator();
                    
                    while(rootIter.hasNext()) {
                       String r = rootIter.next();
                       res.add(r, cs);
                    }
                 }
              }

              return res.convertToUnmodifiableMap();
           }
        }
        
        /**
         * No validation is done; the value is multiplied by the root count in _execute.
         */
        public final synchronized void setLockWaitInMillis(int lockWaitInMillis) {
           this.lockWaitInMillis = lockWaitInMillis;
        }
        
        public final synchronized int getLockWaitInMillis() {
           return this.lockWaitInMillis;
        }
        
        public synchronized void setExclusiveDBMS(FeatureMode exclusiveDBMS) {
           this.exclusiveDBMS = exclusiveDBMS;
        }
        
        public synchronized FeatureMode getExclusiveDBMS() {
           return this.exclusiveDBMS;
        }
        
        public final synchronized void setConcurrentSessionsAllowed(boolean b) {
           this.concurrentSessionsAllowed = b;
        }
        
        public final synchronized boolean isConcurrentSessionsAllowed() {
           return this.concurrentSessionsAllowed;
        }
        
        public final synchronized boolean isRevertAllowed() {
           return this.allowRevert;
        }
        
        public final synchronized void setRevertAllowed(boolean b) {
           this.allowRevert = b;
        }
        
        public final synchronized Engine setPrintStream(PrintStream str) {
           // A null argument installs a stream that discards everything, so callers of
           // getPrintStream never need a null check.
           this.out = str == null ? new PrintStream(StreamUtils.NULL_OS) : str;
           return this;
        }
        
        public final synchronized PrintStream getPrintStream() {
           return this.out;
        }
        
        public final Path getBackupDir() {
           return this.backupDir;
        }
        
        /**
         * Guards the backup settings: changing them makes no sense when backupDir is null, since
         * backup then does nothing.
         */
        private final void assertWillBackup() {
           if (this.backupDir == null) {
              throw new IllegalStateException("Won't backup");
           }
        }
        
        public final synchronized Engine setBackupMode(Copy.FileExistsMode backupMode) {
           this.assertWillBackup();
           this.backupMode = backupMode;
           return this;
        }
        
        public final synchronized Copy.FileExistsMode getBackupMode() {
           return this.backupMode;
        }
        
        /**
         * A null syntax makes backup store only in this system's own format.
         */
        public final synchronized void setBackupSyntax(SQLSyntax backupSyntax) {
           this.assertWillBackup();
           this.backupSyntax = backupSyntax;
        }
        
        public final synchronized SQLSyntax getBackupSyntax() {
           return this.backupSyntax;
        }
        
        public final synchronized String getAppName() {
           return this.appName;
        }
        
        public final synchronized void setAppName(String appName) {
           this.appName = appName;
        }
        
        /**
         * Reads the APP_MD_NAME metadata of the given roots, parses each value as a JSON object
         * and returns its property names, which execute writes as application names, keyed by
         * root.
         */
        public static final Map<String, Set<String>> getAppNames(DBSystemRoot sysRoot, Collection<String> roots) {
           JsonParser jsonParser = new JsonParser();
           Map<String, Set<String>> res = new HashMap();
           Iterator<Map.Entry<String, String>> iter = sysRoot.getMetadata(roots, APP_MD_NAME).entrySet().iterator();
           
           while(iter.hasNext()) {
              Map.Entry<String, String> e = iter.next();
              res.put(e.getKey(), jsonParser.parse(e.getValue()).getAsJsonObject().keySet());
           }
           
           return res;
        }
        
        /**
         * Uses whether the system locks whole tables to decide later if the metadata lock may be
         * held inside a transaction.
         */
        public final LogEntries execute(DBRoot root) throws Exception {
           return this.execute(root, root.getDBSystemRoot().locksWholeTable());
        }
        
        final LogEntries execute(DBRoot root, boolean dbLocksWholeTable) throws Exception {
           // Returns the shared no-entries value instead of null when the root needed nothing.
           return this.execute(root.getDBSystemRoot(), Collections.singletonList(root.getName()), dbLocksWholeTable).getOrDefault(root.getName(), LogEntries.getNoEntries());
        }
        
        public final Map<String, LogEntries> execute(DBSystemRoot sysRoot, Collection<String> roots) throws Exception {
           return this.execute(sysRoot, roots, sysRoot.locksWholeTable());
        }
        
        /**
         * Order matters: the application stamp is committed in its own transaction before the
         * locks are taken, then the needed change sets are computed, and only a non-empty result
         * leads to locking and execution.
         */
        final Map<String, LogEntries> execute(DBSystemRoot sysRoot, Collection<String> roots, boolean dbLocksWholeTable) throws Exception {
           String appName = this.getAppName();
           if (appName != null) {
              LocalDate now = LocalDate.now();
              // record in each root the last date this application ran an upgrade
              SQLUtils.executeAtomic(sysRoot.getDataSource(), (ds) -> {
                 // The metadata rows are selected with an UPDATE lock inside the atomic block, so
                 // two concurrent runs serialise instead of each overwriting the other's
                 // application entry.
                 Iterator<Map.Entry<String, String>> mdIter = sysRoot.getMetadata(roots, APP_MD_NAME, SQLSelect.LockStrength.UPDATE).entrySet().iterator();
                 
                 while(mdIter.hasNext()) {
                    Map.Entry<String, String> e = mdIter.next();
                    DBRoot root = sysRoot.getRoot(e.getKey());
                    String jsonS = e.getValue();
                    JsonObject json;
                    // An empty or missing value starts a new JSON object; otherwise entries
                    // written by other applications are kept and only this one's date is replaced.
                    if (StringUtils.isEmpty(jsonS)) {
                       json = new JsonObject();
                    } else {
                       json = (new JsonParser()).parse(jsonS).getAsJsonObject();
                    }
                    
                    json.addProperty(appName, now.toString());
                    root.setMetadata(APP_MD_NAME, json.toString());
                 }
                 
                 return null;
              });
           }
           
           Map<String, List<ChangeSet>> filteredChanges = this.getChanges(sysRoot, roots);
           Iterator<Map.Entry<String, List<ChangeSet>>> iter = filteredChanges.entrySet().iterator();
           
           while(iter.hasNext()) {
              Map.Entry<String, List<ChangeSet>> e = iter.next();
              // Prints, for example, "2/7 ChangeSet needed for main" for each root that needs
              // something.
              this.getPrintStream().println(e.getValue().size() + "/" + this.getChangesCount() + " ChangeSet needed for " + e.getKey());
           }
           
           if (filteredChanges.isEmpty()) {
              return Collections.emptyMap();
           } else {
              // The metadata lock may stay inside the lock transaction only if the DBMS does not
              // lock whole tables and no pending change set alters the metadata table; otherwise
              // lock publishes the session ID only after its atomic block has finished.
              boolean holdMDLockInTx = !dbLocksWholeTable && !filteredChanges.values().stream().flatMap(Collection::stream).anyMatch(ChangeSet::altersMetadataTable);
              // This thread keeps one connection for the whole run; together with the lock
              // thread's connection it makes the two that closeAllConnections(ds, 2) leaves open.
              return (Map)sysRoot.getDataSource().useConnection(() -> {
                 return this._execute(sysRoot, filteredChanges, holdMDLockInTx);
              });
           }
        }
        
        /**
         * Coordinates the two threads: it waits for the lock thread's session ID, turns its
         * failures into the matching exception, gains exclusive access if configured, runs the
         * steps through the protected execute, and always releases the locks at the end.
         */
        private final Map<String, LogEntries> _execute(DBSystemRoot sysRoot, Map<String, List<ChangeSet>> filteredChanges, boolean holdMDLockInTx) throws Exception {
           SQLDataSource ds = sysRoot.getDataSource();
           SQLSyntax syntax = sysRoot.getSyntax();
           // Released in the finally block; the lock thread holds its locks until then.
           CountDownLatch done = new CountDownLatch(1);
           // Completed with the lock connection's session ID, or exceptionally with the lock
           // thread's failure.
           CompletableFuture<Object> lockTxSessionID = new CompletableFuture();
           AtomicReference<Progress> progress = new AtomicReference(Progress.INIT);
           Set<String> roots = filteredChanges.keySet();
           // the locks are acquired and held in another thread until "done" is counted down
           Runnable lock = () -> {
              this.lock(sysRoot, roots, holdMDLockInTx, done, lockTxSessionID, progress);
           };
           // Wrapping the work in a FutureTask lets this thread interrupt it with cancel and later
           // wait for it to end with get.
           FutureTask<?> fut = new FutureTask(lock, (Object)null);
           
           try {
              (new Thread(fut)).start();
              Object otherSessionID;
              try {
                 // The timeout grows with the number of roots, one lock wait per root.
                 otherSessionID = lockTxSessionID.get((long)(roots.size() * this.getLockWaitInMillis()), TimeUnit.MILLISECONDS);
                 assert otherSessionID != null;
              } catch (Exception exn) {
                 // Interrupts the lock thread so that it stops waiting and restores the pool and
                 // refresh settings.
                 fut.cancel(true);
                 if (exn instanceof ExecutionException && exn.getCause() instanceof ConcurrentSessionsException) {
                    throw (Exception)exn.getCause();
                 }
                 
                 // Before OTHER_CONNECTIONS_CLOSED the blocking was inside this data source; from
                 // then on it is blamed on the exclusive locks.
                 if (progress.get().compareTo(Progress.OTHER_CONNECTIONS_CLOSED) < 0) {
                    throw new ConcurrentSessionsInSameDS(exn);
                 }
                 
                 throw new ConcurrentAccessExclusiveSessions("Locks couldn't be acquired.", exn);
              }
              
              // If the lock thread has already ended, its finally block has run and nothing holds
              // the locks anymore, so going on would be unprotected.
              if (fut.isDone()) {
                 throw new IllegalStateException("Locks not held");
              }
              
              // The lock thread's session is removed from the server's session list, so it does
              // not count as a competing session.
              Set<?> ourSessionIDs = Collections.singleton(otherSessionID);
              this.getPrintStream().println("Cooperative locks acquired for each root : " + roots);
              FeatureMode exclusiveDBMS = this.getExclusiveDBMS();
              final String allowConnQuery;
              final String disallowConnQuery;
              // FORBIDDEN leaves both queries null, so the handler below neither blocks nor
              // re-allows connections.
              if (exclusiveDBMS == FeatureMode.FORBIDDEN) {
                 allowConnQuery = null;
                 disallowConnQuery = null;
              } else {
                 // A null query means the syntax cannot disallow connections for this system.
                 disallowConnQuery = syntax.getAllowConnectionsQuery(sysRoot.getName(), false);
                 if (disallowConnQuery == null) {
                    allowConnQuery = null;
                 } else {
                    allowConnQuery = syntax.getAllowConnectionsQuery(sysRoot.getName(), true);
                 }
                 
                 if (exclusiveDBMS == FeatureMode.ALLOWED) {
                    if (disallowConnQuery == null) {
                       this.getPrintStream().println("Disabling connections not supported by " + syntax);
                    }
                 } else if (exclusiveDBMS != FeatureMode.REQUIRED) {
                    throw new IllegalStateException("Unknown value :" + exclusiveDBMS);
                 } else if (disallowConnQuery == null) {
                    throw new IllegalStateException("Exclusive access not supported to " + sysRoot);
                 }
              }
              
              // The handler assumes that blocking is undone if and only if it was done, so the two
              // queries must both be null or both be set.
              ExceptionUtils.requireEquals(allowConnQuery == null, disallowConnQuery == null, "Queries mismatch");
              // The handler's setup runs the disallow query on the connection and its restoreState
              // runs the allow query, so new connections stay blocked only while the steps run.
              Map<String, LogEntries> res = ds.useConnection(new ConnectionHandler<Map<String, LogEntries>, IOException>() {
                @Override
                public void setup(SQLDataSource ds, Connection c) throws SQLException {
                	if (disallowConnQuery != null) {
                         try (Statement stmt = c.createStatement()) {
                            stmt.executeUpdate(disallowConnQuery);
                         }
                      }
                }

                @Override
                public Map<String, LogEntries> handle(SQLDataSource ds) throws SQLException, IOException {
                   List<Map<String, ?>> sessions = (List)ds.executeNoCache(syntax.getSessionsQuery(sysRoot, false), SQLDataSource.MAP_LIST_HANDLER);
                   if (!ourSessionIDs.isEmpty()) {
                      Iterator<Map<String, ?>> iter = sessions.iterator();
                      
                      while(iter.hasNext()) {
                         Map<String, ?> session = iter.next();
                         if (ourSessionIDs.contains(session.get("ID"))) {
                            iter.remove();
                         }
                      }
                   }
                   // Unused local; the literal prefixes are repeated in the messages below.
                   String warningPrefix = "WARNING: ";
                   String msg;
                   // With no other session left, the message depends only on whether new
                   // connections are blocked.
                   if (sessions.isEmpty()) {
                      if (disallowConnQuery != null) {
                         msg = "Exclusive access gained";
                      } else {
                         msg = "WARNING: Currently no other sessions, but new ones can be created";
                      }
                      Engine.this.getPrintStream().println(msg);
                   } else {
                      // Other sessions are fatal unless explicitly allowed; if they are allowed,
                      // the run goes on with a warning listing them.
                      if (!Engine.this.isConcurrentSessionsAllowed()) {
                         throw new ConcurrentSessionsInServer(sessions);
                      }                      
                      if (disallowConnQuery != null) {
                         msg = " but no new connections are allowed";
                      } else {
                         msg = "\nWARNING: and new ones can be created";
                      }
                      Engine.this.getPrintStream().println("WARNING: Proceeding without exclusive access, other sessions still active on the server : " + sessions + msg);
                   }
                   
                   // Runs the steps for real: ALWAYS change sets are included and this is not a
                   // dry run.
                   return Engine.this.execute(sysRoot, filteredChanges, true, false);
                }
                
                @Override
                public boolean canRestoreState() {
                   // Always true, so the data source can call restoreState and re-allow
                   // connections after the handler.
                   return true;
                }

                @Override
                public void restoreState(SQLDataSource ds, Connection c) throws SQLException {
                   if (allowConnQuery != null) {
                      try (Statement stmt = c.createStatement()) {
                         stmt.executeUpdate(allowConnQuery);
                      }
                   }
                }
             });
              
              Map.Entry<String, LogEntries> e;
              // The loop's update clause prints one line per root after e is assigned in the body,
              // for example "Applied 2 entries for main".
              for(Iterator<Map.Entry<String, LogEntries>> iter = res.entrySet().iterator(); iter.hasNext(); this.getPrintStream().println("Applied " + e.getValue().getList().size() + " entries for " + e.getKey())) {
                 e = iter.next();
              }
              
              this.getPrintStream().println("All done : applied changes for " + roots);
              return res;
           } finally {
              // Runs on success and on failure: the count-down lets the lock thread release its
              // locks, and fut.get waits until it has also restored the pool and refresh settings.
              done.countDown();
              
              try {
                 fut.get();
              } catch (CancellationException e) {
              }
              
           }
        }
        
        /**
         * Body of the lock thread: it quiets the framework's background refresh, borrows one
         * connection, records its session ID, shrinks the pool to that connection plus the
         * caller's, takes the cooperative locks and then waits on done. Any failure is passed to
         * the caller through lockTxSessionID, and the settings it changes are restored in the
         * finally block.
         */
        private void lock(DBSystemRoot sysRoot, Set<String> roots, boolean holdMDLockInTx, CountDownLatch done, CompletableFuture<Object> lockTxSessionID, AtomicReference<Progress> progress) {
           SQLDataSource ds = sysRoot.getDataSource();
           SQLSyntax syntax = sysRoot.getSyntax();
           // Roots are sorted so that every run requests the locks of overlapping roots in the
           // same order.
           Set<String> sortedRoots = new TreeSet(roots);
           progress.set(Progress.STARTED);
           AtomicReference<Runnable> restoreConnections = new AtomicReference();
           // The current graph mode and refresh period are saved so that the finally block can put
           // them back.
           boolean synchronousGraph = sysRoot.getGraph().isOutsideReferencesSynchronous();
           Duration autoRefreshPeriod = sysRoot.getAutoRefreshPeriod();
           
           try {
              this.getPrintStream().print("Waiting for framework refresh...");
              // Making references synchronous and stopping the auto refresh, then waiting for a
              // pending refresh, keeps the framework from using pooled connections in the
              // background while the pool is shrunk.
              sysRoot.getGraph().setOutsideReferencesSynchronous(true);
              sysRoot.disableAutoRefresh();
              sysRoot.waitForAsynchronousRefresh();
              this.getPrintStream().println(" done");
           	ds.useConnection(() -> {
                progress.set(Progress.CONNECTION_BORROWED);
                // The session ID of this connection is what _execute later removes from the
                // server's session list.
                Object sessionID = ds.executeNoCache("SELECT " + syntax.getSessionIDExpression(), SQLDataSource.SCALAR_HANDLER);
                if (sessionID == null) {
                   throw new IllegalStateException("Couldn't get the session ID");
                } else {
                   // only this connection and the one of the caller may remain open
                   restoreConnections.set(Engine.closeAllConnections(ds, 2));
                   progress.set(Progress.OTHER_CONNECTIONS_CLOSED);
                   
                   // When holdMDLockInTx is true nothing else in this method completes
                   // lockTxSessionID or waits on done, so the closure receives both together with
                   // the session ID and progress.
                   SQLUtils.executeAtomic(ds, new LockRootsClosure(this, sortedRoots, sysRoot, holdMDLockInTx, progress, lockTxSessionID, sessionID, done));

                   // Here the atomic block has already ended, so this thread publishes the session
                   // ID itself and blocks until done is counted down; even if that wait is
                   // interrupted, each root's AccessExclusive metadata is set back to "false".
                   if (!holdMDLockInTx) {
                      try {
                         lockTxSessionID.complete(sessionID);
                         done.await();
                      } finally {
                         Iterator<String> rootIter = sortedRoots.iterator();
                         
                         while(rootIter.hasNext()) {
                            String rootName = rootIter.next();
                            DBRoot r = sysRoot.getRoot(rootName);
                            r.setMetadata("AccessExclusive", "false");
                         }
                      }
                   }
                   return null;
                }});
           } catch (Throwable e) {
              // Catching Throwable ensures the caller's get returns with an ExecutionException
              // instead of waiting until its timeout.
              lockTxSessionID.completeExceptionally(e);
           } finally {
              // restoreConnections is set only after closeAllConnections has succeeded; on its
              // failure path closeAllConnections has already put the pool settings back.
              if (restoreConnections.get() != null) {
                 restoreConnections.get().run();
              }
              sysRoot.getGraph().setOutsideReferencesSynchronous(synchronousGraph);
              sysRoot.setAutoRefreshPeriod(autoRefreshPeriod);
           }
        }
        
        /**
         * The one-root simulation always includes ALWAYS change sets and returns no entries when
         * the root needs nothing.
         */
        public final LogEntries executeSimulation(DBRoot root) throws SQLException, IOException {
           return this.executeSimulation(root.getDBSystemRoot(), Collections.singleton(root.getName()), true).getOrDefault(root.getName(), LogEntries.getNoEntries());
        }
        
        /**
         * A dry run computes the log entries that would be written, without locking, backup,
         * runnable steps or changes to the database.
         */
        public final Map<String, LogEntries> executeSimulation(DBSystemRoot sysRoot, Collection<String> rootsNames, boolean includeAlways) throws SQLException, IOException {
           Map<String, List<ChangeSet>> filteredChanges = this.getChanges(sysRoot, rootsNames);
           return (Map)(filteredChanges.isEmpty() ? Collections.emptyMap() : this.execute(sysRoot, filteredChanges, includeAlways, true));
        }
        
        /**
         * Runs the steps in two phases: the first pass over the roots checks each log table and
         * loads what was applied, and once that iterator is exhausted the steps run in list order
         * and the entries are grouped per root. A change set runs for each root whose filtered
         * list contains that exact instance.
         */
        protected final Map<String, LogEntries> execute(DBSystemRoot sysRoot, Map<String, List<ChangeSet>> filteredChanges, boolean includeAlways, boolean dryRun) throws SQLException, IOException {
           SQLDataSource ds = sysRoot.getDataSource();
           Map<String, AppliedCS> applied = CollectionUtils.newHashMap(filteredChanges.size());
           Iterator<Map.Entry<String, List<ChangeSet>>> iter = filteredChanges.entrySet().iterator();
           
           while(true) {
                 if (!iter.hasNext()) {
                    // The DBMS name and version are read once per run and compared with logged
                    // rows for ON_CS_OR_DBMS_CHANGE.
                    Map<String, Object> dbmsMap = this.createDBMSMap(sysRoot);
                    if (!dryRun) {
                       // The backup happens after every root has passed validation and before any
                       // step changes the database.
                       this.backup(sysRoot);
                    }
                    
                    // The connection count at this point is the baseline; checkConnections fails
                    // whenever a step leaves more than this number active.
                    int sessionCount = ds.getNumActive();
                    ListMap<String, LogEntry> entryLists = new ListMap(CollectionUtils.newHashMap(filteredChanges.size()), CollectionMap2.Mode.NULL_FORBIDDEN);
                    Iterator<DBUpgradeStep> stepIter = this.getSteps().iterator();
                    
                    while(stepIter.hasNext()) {
                       DBUpgradeStep step = stepIter.next();
                       if (step instanceof ChangeSet) {
                          ChangeSet cs = (ChangeSet)step;
                          Iterator<Map.Entry<String, List<ChangeSet>>> changesIter = filteredChanges.entrySet().iterator();
                          
                          while(changesIter.hasNext()) {
                             Map.Entry<String, List<ChangeSet>> e = changesIter.next();
                             if (CollectionUtils.identityContains(e.getValue(), cs)) {
                                String rootName = e.getKey();
                                DBRoot root = sysRoot.getRoot(rootName);
                                LogEntry entry = this.executeNeeded(dbmsMap, root, applied.get(rootName), cs, ds, includeAlways, dryRun);
                                if (entry != null) {
                                   entryLists.add(rootName, entry);
                                   if (!dryRun) {
                                      this.checkConnections(ds, sessionCount, cs, root);
                                   }
                                }
                             }
                          }
                       } else if (!dryRun) {
                          this.getPrintStream().print(step + "... ");
                          RunnableStep rStep = (RunnableStep)step;
                          rStep.execute(sysRoot);
                          this.checkConnections(ds, sessionCount, step, sysRoot);
                          this.getPrintStream().println(" done");
                       }
                    }
                    
                    Map<String, LogEntries> res = CollectionUtils.newHashMap(entryLists.size());
                    Iterator<Map.Entry<String, List<LogEntry>>> entriesIter = entryLists.entrySet().iterator();
                    
                    while(entriesIter.hasNext()) {
                       Map.Entry<String, List<LogEntry>> e = entriesIter.next();
                       res.put(e.getKey(), LogEntries.getEntries(e.getValue()));
                    }
                    
                    return res;
                 }
                 
                 Map.Entry<String, List<ChangeSet>> e = iter.next();
                 String rootName = e.getKey();
                 // Throws InterruptedChangeSet if a change set was left STARTED; a null result
                 // means the root has no log table yet, which fetch treats as nothing applied.
                 SQLTable logTable = this.checkLogTable(sysRoot.getRoot(rootName));
                 AppliedCS appliedCS = AppliedCS.fetch(logTable, ds);
                 applied.put(rootName, appliedCS);
                 ChangeSet firstCS = e.getValue().get(0);
                 // Each change set depends on the one before it, so a database with history must
                 // already contain the first pending change set. For example, if the log holds A
                 // and B and the first pending change set is C, the run stops here; an empty log
                 // is accepted.
                 if (!appliedCS.ids.isEmpty() && !appliedCS.ids.contains(firstCS.getID())) {
                    throw new IllegalStateException("First changeSet in Java (" + firstCS + "), but DB already has change sets applied" + ", can't be sure that this change set can be executed (each cs implicitly depends on the previous, so the first must always have already been applied to the DB)");
                 }
           }
        }
        
        /**
         * Puts the pool limit back to sessionCount in case the step changed it, then fails if the
         * step left connections open. For example, with sessionCount 2 and 3 active connections
         * the message reports 1 extra connection.
         */
        private void checkConnections(SQLDataSource ds, int sessionCount, DBUpgradeStep step, DBStructureItem<?> ctxt) throws SQLException {
           if (ds.getMaxActive() != sessionCount) {
              ds.setMaxActive(sessionCount);
           }
           
           int extraConnections = ds.getNumActive() - sessionCount;
           if (extraConnections > 0) {
              throw new SQLException(extraConnections + " extra connection(s) after " + step + " for " + ctxt);
           }
        }
        
        /**
         * Returns whether a backup was made, which happens only when backupDir is set; every
         * current root of the system is stored in the configured file-exists mode.
         */
        private final boolean backup(DBSystemRoot sysRoot) throws SQLException, IOException {
           Path backupDir = this.getBackupDir();
           boolean res = backupDir != null;
           if (res) {
              Copy.Store store = new Copy.Store(sysRoot, backupDir.toFile(), this.getBackupMode());
              SQLSyntax backupSys = this.getBackupSyntax();
              if (backupSys == null) {
                 store.storeOnlyThisSystem();
              } else {
                 store.storeOnly(backupSys);
              }
              
              store.applyToAllCurrentRoots();
           }
           
           return res;
        }
        
        /**
         * Per-root snapshot of applied change set IDs and, for modes that react to changes, the
         * last log row of each. executeNeeded adds to both, so later decisions in the same run see
         * change sets applied earlier in it.
         */
        final static class AppliedCS {
            private final Set<String> ids;
            private final Map<String, SQLRowAccessor> versions;

            /**
             * Uses the last-applied query, so each ID contributes only its most recent row and
             * only when that row is APPLIED; a null log table yields empty sets.
             */
            static final AppliedCS fetch(SQLTable logTable, SQLDataSource ds) {
               Set<String> appliedIDs = new HashSet();
               Map<String, SQLRowAccessor> appliedVersions = new HashMap();
               if (logTable != null) {
                  String selLastEntries = Engine.getLastAppliedQuery(logTable, (List)null);
                  List<SQLRow> appliedRows = (List)ds.execute(selLastEntries, new SQLRowListRSH.RSH(logTable, new ArrayList(logTable.getFieldsNames())));
                  Iterator<SQLRow> rowIter = appliedRows.iterator();
                  
                  while(rowIter.hasNext()) {
                     SQLRow applied = rowIter.next();
                     ChangeSet.ExecMode rowMode = ChangeSet.ExecMode.valueOf(applied.getString("MODE"));
                     String id = applied.getString("CHANGESET_ID");
                     appliedIDs.add(id);
                     // Only modes that compare version or DBMS need the row itself; ONCE needs
                     // just the ID.
                     if (rowMode.isOnCSChange()) {
                        appliedVersions.put(id, applied);
                     }
                  }
               }
               
               return new AppliedCS(appliedIDs, appliedVersions);
            }
            
            private AppliedCS(Set<String> appliedIDs, Map<String, SQLRowAccessor> appliedVersions) {
               this.ids = appliedIDs;
               this.versions = appliedVersions;
            }
         }
        
        
        /**
         * Decides whether the change set must run on this root and, if so, runs or simulates it
         * and returns its log entry; null means it was skipped.
         */
        private final LogEntry executeNeeded(Map<String, Object> dbmsMap, DBRoot root, AppliedCS appliedCS, ChangeSet cs, SQLDataSource ds, boolean includeAlways, boolean dryRun) throws SQLException {
           // Gets the log table, creating it if the root has none yet.
           SQLTable logTable = this.createLogTable(root);
           Set<String> appliedIDs = appliedCS.ids;
           Map<String, SQLRowAccessor> appliedVersions = appliedCS.versions;
           
           boolean exec;
           // ALWAYS change sets run only when includeAlways is set.
           if (cs.getMode() == ChangeSet.ExecMode.ALWAYS) {
              exec = includeAlways;
           } else if (cs.getMode().isOnCSChange()) {
              SQLRowAccessor logR = appliedVersions.get(cs.getID());
              // For example, version "2" in the code against "1" in the last log row counts as
              // changed, and so does a change set that has never been logged.
              boolean csVersionChanged = logR == null || !cs.getVersion().equals(logR.getString("VERSION"));
              // ON_CHANGE runs only on a version change; ON_CS_OR_DBMS_CHANGE also runs when the
              // version is the same but the DBMS name or version differs from the logged row.
              if (csVersionChanged || cs.getMode() == ChangeSet.ExecMode.ON_CHANGE) {
                 exec = csVersionChanged;
              } else {
                 assert cs.getMode() == ChangeSet.ExecMode.ON_CS_OR_DBMS_CHANGE;
                 exec = !dbmsMap.equals(logR.getValues(dbmsMap.keySet()));
              }
           } else {
              // ONCE is the only remaining mode accepted; it runs when its ID has never been
              // applied.
              if (cs.getMode() != ChangeSet.ExecMode.ONCE) {
                 throw new IllegalStateException("Unknown mode : " + cs.getMode());
              }
              
              exec = !appliedIDs.contains(cs.getID());
           }
           
           LogEntry logEntry;
           if (exec) {
              if (dryRun) {
                 logEntry = LogEntry.createSimulated(this.createLogVals(logTable, dbmsMap, cs));
              } else {
                 this.getPrintStream().print(cs + "... ");
                 logEntry = this.exec(logTable, dbmsMap, cs);
                 this.getPrintStream().println(" done");
              }
              
              // Recording the run here makes later change sets in this run see it, including
              // simulated entries in dry runs.
              appliedIDs.add(cs.getID());
              appliedVersions.put(cs.getID(), logEntry.getRowAccessor());
           } else {
              logEntry = null;
           }
           
           // After this call the ID is known as applied, unless it is an ALWAYS change set that
           // was excluded.
           assert appliedIDs.contains(cs.getID()) || !includeAlways && cs.getMode() == ChangeSet.ExecMode.ALWAYS;
           return logEntry;
        }
        
       /**
        * Convenience that resolves the log table by name; it returns null when the root has no log
        * table.
        */
       public static final String getLastAppliedQuery(DBRoot root, List<String> fields) {
           return getLastAppliedQuery(root.getTable("FWK_SCHEMA_CHANGESET_LOG"), fields);
        }
        
        /**
         * Builds a query joining the log table with a grouped subquery that finds the maximum
         * DATE_START per CHANGESET_ID, keeps only rows at that date with status APPLIED, and
         * orders them by date. If an ID's latest row is REVERTED, the join matches only that row
         * and the filter removes it, so the ID is not treated as applied. A null field list
         * selects every column.
         */
        static final String getLastAppliedQuery(SQLTable logTable, List<String> fields) {
           if (logTable == null) {
              return null;
           } else {
              SQLField idField = logTable.getField("CHANGESET_ID");
              SQLField dateField = logTable.getField("DATE_START");
              String selClause = fields == null ? logTable.getQuotedName() + ".*" : fields.stream().map((f) -> {
                 return logTable.getField(f).getSQL();
              }).collect(Collectors.joining(", "));
              SQLSelect selLast = (new SQLSelect()).addFrom(logTable).addGroupBy(idField).addSelect(idField, (String)null, "cs").addSelect(dateField, "max", "d");
              return "SELECT " + selClause + " FROM " + logTable.getSQL() + " INNER JOIN (" + selLast.asString() + ") last on last.\"cs\" = " + idField.getSQL() + " and last.\"d\" = " + dateField.getSQL() + " WHERE " + (new Where(logTable.getField("STATUS"), "=", LogEntry.Status.APPLIED.name())).getInlinedClause() + " ORDER BY " + dateField.getSQL();
           }
        }
        
        /**
         * The keys DBMS and DBMS_VERSION are used both as log row values, through createLogVals,
         * and as the columns compared for ON_CS_OR_DBMS_CHANGE.
         */
        private Map<String, Object> createDBMSMap(DBSystemRoot sysRoot) {
           Map<String, Object> onChangeMap = new HashMap(4);
           onChangeMap.put("DBMS", sysRoot.getServer().getSQLSystem().name());
           String sel = "SELECT " + sysRoot.getSyntax().getVersionFunction();
           onChangeMap.put("DBMS_VERSION", sysRoot.getDataSource().executeNoCache(sel, SQLDataSource.SCALAR_HANDLER));
           return onChangeMap;
        }
        
        // shrinks the pool to sessionCount connections and returns a task restoring its settings
        private static final Runnable closeAllConnections(SQLDataSource ds, int sessionCount) throws InterruptedException {
           int maxActive = ds.getMaxActive();
           // The maximum is lowered first so that nothing new can be borrowed beyond sessionCount
           // while the others finish.
           ds.setMaxActive(sessionCount);
           // No retry, blocking when the pool is exhausted, and no eviction runs, so the pool does
           // not open new connections on its own while exclusive.
           ds.setRetryWait(-1);
           ds.setBlockWhenExhausted(true);
           ds.setTimeBetweenEvictionRunsMillis(-1L);
           int minIdle = ds.getMinIdle();
           // With no idle connections allowed, each connection returned to the pool is closed, so
           // the active count can fall to sessionCount.
           ds.setMinIdle(0);
           int maxIdle = ds.getMaxIdle();
           ds.setMaxIdle(0);
           boolean shrunk = false;
           
           try {
              ds.invalidateIdleConnections();
              // Waits at most 10 seconds for the remaining borrowers to give their connections
              // back.
              ds.waitUntilActiveCountAtMost(sessionCount, 10L, TimeUnit.SECONDS);
              shrunk = true;
           } catch (TimeoutException e) {
              throw new IllegalStateException("Time out waiting for framework connections to finish", e);
           } finally {
              // maxIdle is always put back; maxActive and minIdle are put back here only on
              // failure, and otherwise by the returned task.
              ds.setMaxIdle(maxIdle);
              if (!shrunk) {
                 ds.setMaxActive(maxActive);
                 ds.setMinIdle(minIdle);
              }
           }
           
           assert ds.getNumIdle() == 0;
           assert ds.getNumActive() == sessionCount : "Other connections still active or sessionCount too large : " + sessionCount;
           boolean isCacheEnabled = ds.isCacheEnabled();
           // The cache is turned off while the pool is reduced, and the returned task restores its
           // previous state along with the pool limits.
           ds.setCacheEnabled(false);
           return () -> {
              ds.setMaxActive(maxActive);
              ds.setMinIdle(minIdle);
              ds.setCacheEnabled(isCacheEnabled);
           };
        }
        
        /**
         * Returns the log table or null if the root has none, after making sure no change set was
         * left STARTED by an earlier run.
         */
        private SQLTable checkLogTable(DBRoot root) {
           SQLTable logTable = root.getTable("FWK_SCHEMA_CHANGESET_LOG");
           if (logTable != null) {
              SQLSelect selStarted = (new SQLSelect(true)).addSelect(logTable.getField("CHANGESET_ID"));
              selStarted.setWhere(new Where(logTable.getField("STATUS"), "=", LogEntry.Status.STARTED.name()));
              List<String> startedCS = root.getDBSystemRoot().getDataSource().executeCol(selStarted.asString());
              if (!startedCS.isEmpty()) {
                 throw new InterruptedChangeSet(logTable, startedCS);
              }
           }
           
           return logTable;
        }
        
        /**
         * Returns the existing log table, or creates it from LogEntries' definition when the root
         * lacks it.
         */
        private SQLTable createLogTable(DBRoot root) throws SQLException {
           SQLTable logTable;
           if (root.contains("FWK_SCHEMA_CHANGESET_LOG")) {
              logTable = root.getTable("FWK_SCHEMA_CHANGESET_LOG");
           } else {
              logTable = root.createTable(LogEntries.getCreateTable(root));
           }
           
           return logTable;
        }
        
        /**
         * Snapshots every table's field declarations, keyed by table then field name, for the
         * failure report in exec. A null result means the DBMS rolls back DDL in transactions, and
         * exec relies on that meaning.
         */
        private final Map<String, Map<String, String>> getFieldsDeclarations(DBRoot r) {
           SQLSyntax syntax = r.getDBSystemRoot().getSyntax();
           if (syntax.isDDLTransactional()) {
              return null;
           } else {
              Set<SQLTable> tables = r.getTables();
              Map<String, Map<String, String>> res = CollectionUtils.newHashMap(tables.size());
              Iterator<SQLTable> tableIter = tables.iterator();
              
              while(tableIter.hasNext()) {
                 SQLTable t = tableIter.next();
                 Set<SQLField> fields = t.getFields();
                 Map<String, String> tableFieldsDecl = CollectionUtils.newHashMap(fields.size());
                 Iterator<SQLField> fieldIter = fields.iterator();
                 
                 while(fieldIter.hasNext()) {
                    SQLField f = fieldIter.next();
                    tableFieldsDecl.put(f.getName(), syntax.getFieldDecl(f));
                 }
                 
                 res.put(t.getName(), tableFieldsDecl);
              }
              
              return res;
           }
        }
        
        /**
         * Runs one change set in two transactions: the first commits a STARTED log row so that a
         * crash leaves a trace checkLogTable will find, and the second runs the change set and
         * marks the row applied. On failure it builds revert instructions and throws an
         * SQLException with the original cause.
         */
        private final LogEntry exec(SQLTable logTable, Map<String, Object> dbmsMap, ChangeSet cs) throws SQLException {
           DBRoot root = logTable.getDBRoot();
           SQLDataSource ds = root.getDBSystemRoot().getDataSource();
           // An enclosing transaction would swallow the first commit, so the STARTED row would not
           // survive a failure.
           if (ds.getTransactionPoint() != null) {
              throw new IllegalStateException("Can't commit the fact that a change set was started if already in a transaction");
           } else {
              SQLRow logRow = SQLUtils.executeAtomic(ds, new ConnectionHandlerNoSetup<SQLRow, SQLException>() {
                 @Override
                 public SQLRow handle(SQLDataSource ds) throws SQLException {
                    return Engine.this.createLogVals(logTable, dbmsMap, cs).put("STATUS", LogEntry.Status.STARTED.name()).putNulls("DATE_END").insert();
                 }
              });
        
              LogEntry logEntry = new LogEntry(logRow);
              // Taken before the change set runs so that a failure can be reported as a diff of
              // tables and fields.
              Map<String, Map<String, String>> beforeFieldsDecl = this.getFieldsDeclarations(root);
              
              try {
                 return SQLUtils.executeAtomic(ds, new ConnectionHandlerNoSetup<LogEntry, SQLException>() {
                    @Override
                    public LogEntry handle(SQLDataSource ds) throws SQLException {
                       cs.execute(root);
                       return logEntry.markApplied();
                    }
                 });
              } catch (SQLException | RuntimeException e) {
                 Update markRevertedUpdate = logEntry.getMarkDoneUpdate(LogEntry.Status.REVERTED);
                 String msg;
                 // With transactional DDL the database has already rolled the change back, so only
                 // the log row needs to be closed as REVERTED.
                 if (beforeFieldsDecl == null) {
                    if (this.isRevertAllowed()) {
                       // Writes the REVERTED row directly; exactly one row is expected to be
                       // updated.
                       SQLRowValues revertRow = CollectionUtils.getSoleOrThrow(markRevertedUpdate.updateRowValues(EventPolicy.FIRE));
                       msg = "DDL changes were reverted by the DB, and an entry was logged : " + revertRow;
                    } else {
                       msg = "DDL changes were reverted by the DB, to allow another run, execute : " + markRevertedUpdate.getQuery();
                    }
                 } else {
                    String query = "and only then execute :\n" + markRevertedUpdate.getQuery();
                    // Without transactional DDL, partial changes may remain; the before and after
                    // declarations are compared to list the tables and fields that differ.
                    Map<String, Map<String, String>> afterFieldsDecl = this.getFieldsDeclarations(root);
                    Map<String, Object> diff = MapDiff.compare(beforeFieldsDecl, afterFieldsDecl, "tables", "fields").toMap();
                    msg = "Make sure that you reverted DDL changes in the DB. At least the following have changed (note that only tables and fields are listed, changes to functions, triggers, etc. *cannot* be listed) :\n" + diff + "\n" + query;
                 }
                 
                 throw new SQLException(msg, e);
              }
           }
        }
        
        /**
         * Log values shared by real and simulated entries: change set ID, mode name, version and
         * the DBMS name and version.
         */
        private final SQLRowValues createLogVals(SQLTable logTable, Map<String, Object> dbmsMap, ChangeSet cs) {
           return (new SQLRowValues(logTable)).put("CHANGESET_ID", cs.getID()).put("MODE", cs.getMode().name()).put("VERSION", cs.getVersion()).putAll(dbmsMap);
        }
        
        @Override
        public String toString() {
           // Reports the change set count, which excludes runnable steps.
           return this.getClass().getSimpleName() + " for " + this.getChangesCount() + " change(s)";
        }
	    
	    
}
