/*
 * Archives a set of row trees atomically by running fixed stages tracked by Progress. checkRows
 * locks and validates the rows and prepares changers for references to compute. cutInMemory
 * detaches in-memory rows that point into the trees, cutLinks changes or cuts references in the
 * database, and archiveRows sets the archive flag. Each stage requires the progress left by the
 * previous one, so calling them out of order throws IllegalStateException. DynamicReferenceInfo
 * and IDsCollector carry reference data to ReferenceChangers and gather the IDs those changers
 * will write, so those IDs can be checked and locked.
 */
package org.dordanex.sql.element.script;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.dordanex.sql.Log;
import org.dordanex.sql.element.JoinSQLElement;
import org.dordanex.sql.element.ReferenceChanger;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementEvent;
import org.dordanex.sql.element.SQLElementEventListener;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.model.ConnectionHandlerNoSetup;
import org.dordanex.sql.model.IndexedPKs;
import org.dordanex.sql.model.RowRef;
import org.dordanex.sql.model.SQLDataSource;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.users.User;
import org.dordanex.sql.utils.SQLUtils;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.RTInterruptedException;
import org.dordanex.utils.SetMap;

/**
 * Marks rows for archival. Ensure atomicity of the operation.
 * 
 */
public final class ArchiveScript extends ChangeArchiveScript {

   /**
    * ArchiveScripts are made to work like a state machine, which we put in this enum and check using
    * {@link ArchiveScript#checkProgress(Progress)}.
    * 
    */
   enum Progress {
      /**
       * The stages advance in declaration order; each stage method checks one value and sets the
       * next.
       */
      CREATED, FETCHED, CUT_IN_MEMORY, CUT_LINKS, DONE;
   }

   public enum ArchivePrivateMode {
      /**
       * topLevel is passed to checkGlobalPrivate in checkRows. mustBeUnused makes checkRows throw
       * if any extern reference to the trees exists.
       */
      TOP_LEVEL(true, false), USED_PRIVATE(false, false), ORPHANED_PRIVATE(false, true);

      private final boolean topLevel;
      private final boolean mustBeUnused;

      private ArchivePrivateMode(boolean topLevel, boolean orphan) {
         this.topLevel = topLevel;
         // The orphan argument is stored as mustBeUnused.
         this.mustBeUnused = orphan;
      }
   }

   /**
    * All info about references to rows being archived.
    * 
    */
   public static final class DynamicReferenceInfo {

      private final ArchiveScript script;
      private final Collection<SQLRowValues> references;
      private final Set<Number> refIDs;
      private final SQLElementLink link;
      private final SQLField ff;
      private final SQLTable archiveTable;
      private final Set<Number> idsToArchive;

      /**
       * Create a new info about dynamic references.
       * 
       * @param script
       *           the script requesting info.
       * @param references
       *           the referencing rows, not empty.
       * @param link
       *           the link of the references.
       * @param idsToArchive
       *           the IDs to archive in the owned table of <code>link</code>.
       */
      DynamicReferenceInfo(ArchiveScript script, Collection<SQLRowValues> references, SQLElementLink link, Set<Number> idsToArchive) {
         super();
         this.script = script;
         this.references = references;
         // Callers must pass a non-empty collection of referencing rows.
         assert !references.isEmpty();
         // The IDs are computed once, at construction, and exposed read-only.
         this.refIDs = Collections.unmodifiableSet(SQLRow.getIDs(this.getReferences()));
         this.link = link;
         // The foreign field is the single field of the last step of the link's path, the one that
         // points into the owned table. getReferencesTable derives from it.
         this.ff = link.getPath().getStep(-1).getSingleField();
         this.archiveTable = link.getOwned().getTable();
         // Kept as the set from the trees, so it reflects the IDs being archived in the owned
         // table.
         this.idsToArchive = idsToArchive;
      }

      final ArchiveScript getScript() {
         return this.script;
      }

      public final Collection<SQLRowValues> getReferences() {
         return this.references;
      }

      public final SQLTable getReferencesTable() {
         return this.getForeignField().getTable();
      }

      public final Set<Number> getReferencesIDs() {
         return this.refIDs;
      }

      public final SQLElementLink getLink() {
         return this.link;
      }

      public final SQLField getForeignField() {
         return this.ff;
      }

      public final SQLTable getArchiveTable() {
         return this.archiveTable;
      }

      public final Number getUndefID() {
         return this.getArchiveTable().getUndefinedIDNumber();
      }

      public final Set<Number> getIDsToArchive() {
         return this.idsToArchive;
      }

      @Override
      public String toString() {
         return this.getClass().getSimpleName() + " " + this.getLink();
      }

   }

   /**
    * Starts at CREATED in the constructor and is advanced only by the stage methods.
    */
   private Progress progress;
   // computed in checkRows(), applied in cutLinks()
   private List<ReferenceChanger> refChangersDB;

   public ArchiveScript(TreesOfSQLRows trees) {
      this(trees, null);
   }

   /**
    * parent is set when an UpdateScript creates this script; listeners and after events are then
    * forwarded to it. Join elements and tables that are not archivable are rejected immediately.
    */
   ArchiveScript(TreesOfSQLRows trees, UpdateScript parent) {
      super(trees.getElem());
      this.progress = Progress.CREATED;
      this.trees = trees;
      this.parent = parent;
      if (trees.getElem() instanceof JoinSQLElement)
         throw new IllegalStateException(trees + " can only be archived through its owner.");
      if (!trees.getElem().getTable().isArchivable())
         throw new IllegalStateException(trees + " table isn't archivable.");
   }

   @Override
   protected void userWillChange() {
      super.userWillChange();
      // The user may be changed only before any stage has run.
      this.checkProgress(Progress.CREATED);
   }

   private final TreesOfSQLRows trees;

   public final TreesOfSQLRows getTrees() {
      return this.trees;
   }

   private final UpdateScript parent;

   final UpdateScript getParent() {
      return this.parent;
   }

   public final boolean hasParent() {
      if (this.getParent() != null)
         return true;
      else
         return false;
   }

   private final void checkProgress(Progress expected) {
      if (this.progress != expected)
         throw new IllegalStateException("Expected " + expected + " but was " + this.progress);
   }

   private final void setProgress(Progress progress) {
      this.progress = progress;
   }

   @Override
   public final ChangeScript.ScriptResult exec() throws SQLException {
      return this.exec(ArchivePrivateMode.TOP_LEVEL, null);
   }

   /**
    * Rows come from the fetched trees when available, otherwise from the requested rows. An empty
    * set returns EMPTY_RES without opening a transaction. The four stages share one atomic
    * handler, so an exception in any of them leaves the whole change undone. res may be null, in
    * which case archiveRows records nothing.
    */
   public final ChangeScript.ScriptResult exec(final ArchivePrivateMode archivePrivateMode, final Map<RowRef, UpdateScript.RowModifType> res) throws SQLException {
      // first precheck
      final TreesOfSQLRows trees = this.getTrees();
      final Set<SQLRow> rowsToArch = trees.isFetched() ? trees.getTrees().keySet() : trees.getRows();
      if (rowsToArch.isEmpty())
         return EMPTY_RES;
      else {
         this.resetCounts();
         SQLUtils.executeAtomic(this.getSystemRoot().getDataSource(), new ConnectionHandlerNoSetup<Void, SQLException>() {
            @Override
            public Void handle(SQLDataSource ds) throws SQLException {
               ArchiveScript.this.checkRows(ds, archivePrivateMode);
               ArchiveScript.this.cutInMemory();
               ArchiveScript.this.cutLinks(ds, res);
               ArchiveScript.this.archiveRows(res);
               return null;
            }
         });
         return this.createScriptResult(ScriptStoreMode.ARCHIVE);
      }
   }

   final void checkRows(SQLDataSource ds, final ArchivePrivateMode archivePrivateMode) throws SQLException {
      this.checkProgress(Progress.CREATED);
      final TreesOfSQLRows trees = this.getTrees();
      SQLElement elem = trees.getElem();
      for (SQLRow row : trees.getRows()) {
         // Every requested row is checked against the undefined row before any fetch.
         elem.checkUndefined(row);
      }
      // Unfetched trees are fetched now with an UPDATE lock, inside this transaction. Trees that
      // are already fetched must come from this very transaction and use an UPDATE lock, so their
      // rows cannot change before archival.
      if (!trees.isFetched()) {
         trees.fetch(SQLSelect.LockStrength.UPDATE);
      } else {
         if (trees.getUsedTransaction() != ds.getTransactionPoint().getTransaction())
            throw new IllegalStateException("Trees fetched in another transaction");
         if (trees.getUsedLockStrength() != SQLSelect.LockStrength.UPDATE)
            throw new IllegalStateException("Trees not fetched with UPDATE lock");
      }

      for (final SQLRowValues row : trees.getTrees().values()) {
         try {
            // An IllegalArgumentException is rethrown with the offending row in its message.
            elem.checkGlobalPrivate(null, row, false, archivePrivateMode.topLevel);
         } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Cannot archive " + row, e);
         }
      }
      if (archivePrivateMode.mustBeUnused && !trees.getExternReferences().getMap().isEmpty()) {
         throw new IllegalStateException("Requested " + archivePrivateMode + " but there are references : " + trees.getExternReferences().getMap());
      }
      // Kept for cutLinks, which applies these changers to the database.
      this.refChangersDB = this.checkDynamicRef(ds, trees);

      this.setProgress(Progress.FETCHED);
   }

   /**
    * Builds one info per link. idsToArchive is the set of IDs that the trees hold for the link's
    * owned table; the raw cast adapts its element type to Number.
    */
   private final List<DynamicReferenceInfo> createDynamicInfos(final Map<SQLElementLink, ? extends Collection<SQLRowValues>> map) {
      final TreesOfSQLRows trees = this.getTrees();

      final List<DynamicReferenceInfo> res = new LinkedList<DynamicReferenceInfo>();

      for (final Map.Entry<SQLElementLink, ? extends Collection<SQLRowValues>> e : map.entrySet()) {
         final SQLElementLink link = e.getKey();
         final Set<Number> idsToArchive = (Set) trees.getIDs().get(link.getOwned().getTable());
         res.add(new DynamicReferenceInfo(this, e.getValue(), link, idsToArchive));
      }
      return res;
   }

   public static final class IDsCollector {
      /**
       * newIDsToCheck holds, per archived table, the IDs the changers will point to.
       * newIDsQueriesToCheck holds SQL queries that yield more such IDs.
       */
      private final SetMap<SQLTable, Number> newIDsToCheck = new SetMap<SQLTable, Number>();
      private final SetMap<SQLTable, String> newIDsQueriesToCheck = new SetMap<SQLTable, String>();

      public final void addQuery(DynamicReferenceInfo info, String q) {
         this.newIDsQueriesToCheck.add(info.getArchiveTable(), q);
      }

      public final void addIDs(DynamicReferenceInfo info, Set<Number> newIDs) {
         this.newIDsToCheck.addAll(info.getArchiveTable(), newIDs);
      }

      /**
       * All queries for a table are joined with UNION and run as one statement, and their IDs are
       * merged. Any table whose new IDs overlap the IDs being archived throws, because references
       * would then point at archived rows. Undefined IDs are dropped and empty sets removed; then
       * the remaining IDs are passed to checkAndLock, whose result is returned.
       */
      final boolean check(SQLDataSource ds, final TreesOfSQLRows trees) throws RTInterruptedException, SQLException {
         for (final Map.Entry<SQLTable, Set<String>> e : this.newIDsQueriesToCheck.entrySet()) {
            final List<Number> ids = CollectionUtils.castList(ds.executeCol(CollectionUtils.join(e.getValue(), "\nUNION\n")), Number.class);
            this.newIDsToCheck.addAll(e.getKey(), ids);
         }
         for (final Map.Entry<SQLTable, Set<Number>> e : this.newIDsToCheck.entrySet()) {
            final SQLTable t = e.getKey();
            if (!Collections.disjoint((Collection<?>) trees.getIDs().get(t), e.getValue()))
               throw new IllegalStateException("Would point to archived rows  " + t);
            // no point in locking undefined rows
            e.getValue().remove(t.getUndefinedIDNumber());
         }
         // remove to speed up checkAndLock()
         this.newIDsToCheck.removeAllEmptyCollections();

         final boolean checked = IndexedPKs.checkAndLock(this.newIDsToCheck);

         return checked;
      }

   }

   /**
    * Each link in the references to compute gets its own ReferenceChanger from the link. setInfo
    * precedes setUp so that setUp can register IDs or queries in the shared collector. A single
    * check after every setUp locks all targets before any change is written.
    */
   private final List<ReferenceChanger> checkDynamicRef(SQLDataSource ds, final TreesOfSQLRows trees) throws SQLException {
      final List<ReferenceChanger> refChangers = new LinkedList<ReferenceChanger>();

      final IDsCollector idsCollector = new IDsCollector();

      for (final DynamicReferenceInfo info : this.createDynamicInfos(trees.getExternReferences().getToCompute())) {

         final SQLElementLink link = info.getLink();
         final ReferenceChanger u = link.createReferenceChanger(info);

         u.setInfo(info);
         refChangers.add(u);
         u.setUp(idsCollector);
      }

      idsCollector.check(ds, trees);
      return Collections.unmodifiableList(refChangers);
   }

   /**
    * For each link with in-memory references, join rows are cleared entirely, which the assert
    * expects to leave a single row. Other rows get their foreign key into the trees set to null.
    * Only the join entries are returned, or an empty list when there are no memory references.
    */
   final List<Map.Entry<SQLElementLink, List<SQLRowValues>>> cutInMemory() {
      this.checkProgress(Progress.FETCHED);
      final TreesOfSQLRows trees = this.getTrees();
      final TreesOfSQLRows.LinksToCut memoryReferences = trees.getMemoryReferences();
      final List<Map.Entry<SQLElementLink, List<SQLRowValues>>> res;
      if (memoryReferences != null) {
         res = new ArrayList<Map.Entry<SQLElementLink, List<SQLRowValues>>>();
         for (final Map.Entry<SQLElementLink, List<SQLRowValues>> e : memoryReferences.getMap().entrySet()) {
            final SQLElementLink l = e.getKey();
            final boolean isJoin = l.isJoin();
            if (isJoin)
               res.add(e);
            for (final SQLRowValues v : e.getValue()) {
               if (isJoin) {
                  v.clear();
                  assert v.isSingle();
               } else
                  v.putForeignKey(l.getSingleLink(), null);
            }
         }
      } else {
         res = Collections.emptyList();
      }

      this.setProgress(Progress.CUT_IN_MEMORY);
      return res;
   }

   /**
    * Runs this stage on its own; the caller must already be in a transaction, as asserted.
    */
   final Map<RowRef, UpdateScript.RowModifType> cutLinks(SQLDataSource ds) throws SQLException {
      assert ds.getTransactionPoint() != null : "Not in a transaction";
      final Map<RowRef, UpdateScript.RowModifType> res = new HashMap<>();
      this.cutLinks(ds, res);
      return res;
   }

   /**
    * First applies the changers prepared in checkRows, then cuts every remaining extern reference
    * with a createCutLink changer. A failure is wrapped in an SQLException naming the info and the
    * trees. The cut changers register in a fresh collector, so the final check covers only them.
    */
   private final void cutLinks(SQLDataSource ds, Map<RowRef, UpdateScript.RowModifType> res) throws SQLException {
      this.checkProgress(Progress.CUT_IN_MEMORY);
      final TreesOfSQLRows trees = this.getTrees();
      // The resolved user's value is cast to User and passed to every changer.
      final User user = (User) this.getResolvedUser().getValue();
      Log.get().finest(() -> "will change : " + trees.getExternReferences().getToCompute());
      for (final ReferenceChanger u : this.refChangersDB) {
         u.changeDB(res, this, user);
      }

      final Map<SQLElementLink, ? extends Collection<SQLRowValues>> externReferences = trees.getExternReferences().getMap();
      // The guard avoids building the message unless FINEST is enabled, as the supplier form above
      // also does.
      if (Log.get().isLoggable(Level.FINEST)) {
         Log.get().finest("will cut : " + externReferences);
      }

      final IDsCollector idsCollector = new IDsCollector();
      for (final DynamicReferenceInfo info : this.createDynamicInfos(externReferences)) {

         final ReferenceChanger changer = ReferenceChanger.createCutLink(info);
         changer.setInfo(info);
         changer.setUp(idsCollector);
         try {
            changer.changeDB(res, this, user);
         } catch (Exception e1) {
            throw new SQLException("Couldn't cut " + info + " in " + trees, e1);
         }
      }

      assert !idsCollector.check(ds, trees) : "Undefined IDs need no checks";

      Log.get().finest("done cutting links");
      this.setProgress(Progress.CUT_LINKS);
   }

   /**
    * Runs the archival stage on its own and returns the rows it marked.
    */
   final Map<RowRef, UpdateScript.RowModifType> archiveRows() throws SQLException {
      final Map<RowRef, UpdateScript.RowModifType> res = new HashMap<>();
      this.archiveRows(res);
      return res;
   }

   private final void archiveRows(Map<RowRef, UpdateScript.RowModifType> res) throws SQLException {
      this.checkProgress(Progress.CUT_LINKS);
      // Archives the trees' clusters and IDs with the flag set to true, under the resolved user.
      setArchive(this, this.getTrees().getClusters(), this.getTrees().getIDs(), true, this.getResolvedUser());
      // res is null when exec was called without a map, in which case nothing is recorded.
      if (res != null) {
         for (final RowRef r : this.getTrees().getAllRows())
            res.put(r, UpdateScript.RowModifType.ARCHIVAL);
      }

      this.setProgress(Progress.DONE);
   }

   @Override
   public final void collectListeners(List<SQLElementEventListener> l) {
      // With a parent, the parent supplies all listeners, and this script must have none of its
      // own.
      final UpdateScript p = this.getParent();
      if (p != null) {
         assert !this.hasListeners();
         p.collectListeners(l);
      } else {
         super.collectListeners(l);
      }
   }

   @Override
   protected void after(SQLElementEvent evt) throws SQLException {
      super.after(evt);
      // The event is handled here first, then passed to the parent if there is one.
      final UpdateScript p = this.getParent();
      if (p != null)
         p.after(evt);
   }

   @Override
   public String toString() {
      final Set<SQLRow> rows = this.getTrees().getRows();
      // Fewer than 10 rows are listed; for example, 25 rows print as "25 row(s)".
      return super.toString() + " on " + (rows.size() < 10 ? rows.toString() : rows.size() + " row(s)");
   }

}
