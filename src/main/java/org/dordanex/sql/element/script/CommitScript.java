package org.dordanex.sql.element.script;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.element.SQLElementEventListener;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.element.SQLElementRowLink;
import org.dordanex.sql.model.RowLike;
import org.dordanex.sql.model.RowRef;
import org.dordanex.sql.model.RowRefLike;
import org.dordanex.sql.model.SQLRowAccessor;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValuesCluster;
import org.dordanex.sql.model.SQLRowValuesToRetain;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.utils.SQLUtils;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ListMap;
import org.dordanex.utils.cc.IdentityHashSet;
import org.dordanex.utils.cc.IdentitySet;

/**
 * Store a set of object graphs. Main rows without an <i>ID</i> (and their private rows) are inserted by an
 * {@link InsertScript}, main rows with an <i>ID</i> are updated by an {@link UpdateScript}. Links from inserted rows to
 * new private rows of the update are cut before the insertion and restored once both scripts have run.
 */
public final class CommitScript extends StoreDataScript {
    protected static final boolean isMain(SQLElement elem, SQLRowAccessor r) {
        // joins are private to both sides
        if (!elem.isJoin() && elem.getPrivateRowType(r).isMain())
            return true;
        else
            return false;
    }
    /**
     * Indexes every row of the passed DB graphs by reference. A row found twice is dropped and
     * never re-added: with rows A, B, A only B stays indexed, since the two A values may differ.
     */
    static final Map<RowRef, SQLRowValues> index(final Collection<SQLRowValues> inDB) {
        final List<SQLRowValues> list = new ArrayList<>();
        for (final SQLRowValues vals : inDB)
            list.addAll(vals.getGraphItems());
        // index rows from the current DB graph to get the corresponding values (in DB)
        final Map<RowRef, SQLRowValues> inDBMap = CollectionUtils.newHashMap(list.size());
        // rows present more than once can't be indexed
        final Set<RowRef> duplicates = new HashSet<>();
        for (final SQLRowValues r : list) {
            final RowRef ref = r.getRequiredRef();
            if (!duplicates.contains(ref)) {
                if (!inDBMap.containsKey(ref)) {
                    inDBMap.put(ref, r);
                } else {
                    // The duplicate check above means a reference reaches here at most once.
                    final boolean added = duplicates.add(ref);
                    assert added;
                    // not reliable anymore
                    inDBMap.remove(ref);
                }
            }
        }
        return inDBMap;
    }

    /**
     * Store the passed rows and their descendants in the DB.
     *
     * @param dir the directory.
     * @param valsColl the rows to be stored.
     * @param graphsToUpdate which part of the graph to update.
     * @return the result of the store.
     * @throws SQLException if the database doesn't exist anymore or a constraint is failed.
     */
    public static final CommitStoreResult commitAll(SQLElementDirectory dir, Collection<SQLRowValues> valsColl,
            GraphsToUpdate graphsToUpdate) throws SQLException {
        return commitAll(dir, null, valsColl, graphsToUpdate);
    }

    /**
     * Store the passed rows and their descendants in the DB, all passed rows being of the passed element.
     *
     * @param elem the element of the root rows.
     * @param valsColl the rows to be stored.
     * @param graphsToUpdate which part of the graph to update.
     * @return the result of the store.
     * @throws SQLException if the database doesn't exist anymore or a constraint is failed.
     */
    public static final CommitStoreResult commitAll(SQLElement elem, Collection<SQLRowValues> valsColl,
            GraphsToUpdate graphsToUpdate) throws SQLException {
        return commitAll(elem.getDirectory(), elem, valsColl, graphsToUpdate);
    }

    private static final CommitStoreResult commitAll(final SQLElementDirectory dir, final SQLElement requiredElem,
            Collection<SQLRowValues> valsColl, GraphsToUpdate graphsToUpdate) throws SQLException {
        // An empty collection needs no transaction nor script.
        if (valsColl.isEmpty())
            return CommitStoreResult.empty();
        // lock the rows so that they stay valid between the creation and the execution of the script
        return SQLUtils.executeAtomic(dir.getSystemRoot().getDataSource(),
                ds -> create(dir, requiredElem, null, valsColl, graphsToUpdate, SQLSelect.LockStrength.UPDATE).exec());
    }

    /**
     * The commit script of the passed rows and their descendants.
     *
     * @param elem the element of the root rows.
     * @param inDB the corresponding rows inside the database for valsColl.
     * @param valsColl the rows to be stored.
     * @param graphsToUpdate which part of the graph to update.
     * @param ls the lock strength, cannot be <code>null</code> if inDB is <code>null</code>.
     * @return the commit script.
     * @throws SQLException if the database doesn't exist anymore or a constraint is failed.
     */
    public static final CommitScript create(SQLElement elem, Collection<SQLRowValues> inDB,
            Collection<SQLRowValues> valsColl, GraphsToUpdate graphsToUpdate, SQLSelect.LockStrength ls) throws SQLException {
        return create(elem.getDirectory(), elem, inDB, valsColl, graphsToUpdate, ls);
    }

    /**
     * The commit script of the passed rows and their descendants, automatically retrieving the corresponding rows
     * from the DB.
     *
     * @param dir the directory.
     * @param valsColl the rows to be stored.
     * @param graphsToUpdate which part of the graph to update.
     * @param ls the lock strength, cannot be <code>null</code>.
     * @return the commit script.
     * @throws SQLException if the database doesn't exist anymore or a constraint is failed.
     */
    public static final CommitScript create(SQLElementDirectory dir, Collection<SQLRowValues> valsColl,
            GraphsToUpdate graphsToUpdate, SQLSelect.LockStrength ls) throws SQLException {
        return create(dir, null, valsColl, graphsToUpdate, ls);
    }

    /**
     * The commit script of the passed rows and their descendants, using the passed current DB versions of the rows.
     *
     * @param dir the directory.
     * @param inDB the corresponding rows inside the database for valsColl, <code>null</code> to retrieve them.
     * @param valsColl the rows to be stored.
     * @param graphsToUpdate which part of the graph to update.
     * @param ls the lock strength, cannot be <code>null</code> if inDB is <code>null</code>.
     * @return the commit script.
     * @throws SQLException if this script is invalid or the DB cannot be read from.
     */
    public static final CommitScript create(SQLElementDirectory dir, Collection<SQLRowValues> inDB,
            Collection<SQLRowValues> valsColl, final GraphsToUpdate graphsToUpdate, SQLSelect.LockStrength ls) throws SQLException {
        return create(dir, null, inDB, valsColl, graphsToUpdate, ls);
    }

    private static final CommitScript create(SQLElementDirectory dir, SQLElement requiredElem,
            Collection<SQLRowValues> inDB, Collection<SQLRowValues> valsColl, final GraphsToUpdate graphsToUpdate,
            SQLSelect.LockStrength ls) throws SQLException {
        if (valsColl.isEmpty())
            return (CommitScript) emptyScript();
        final Map<RowRef, SQLRowValues> inDBMap;
        if (inDB == null) {
            inDBMap = null;
            // Without passed DB rows the update script has to read them, which requires a lock
            // strength.
            Objects.requireNonNull(ls, "Missing lock strength");
        } else {
            inDBMap = index(inDB);
        }

        // partition the passed rows
        // IdentityHashSet : we just want to iterate over a set of clusters
        final Set<SQLRowValuesCluster> clustersWithRowsToInsert = new IdentityHashSet<>();
        final ListMap<SQLElement, SQLRowValues> rowsToInsertByElem = ListMap.decorate(new LinkedHashMap<SQLElement, List<SQLRowValues>>());
        final List<SQLRowValues> rowsToUpdate = new ArrayList<>();
        // will allow us to detect rows passed in the same graph
        final Set<SQLRowValuesCluster> clusters = CollectionUtils.newHashSet(valsColl.size());
        final ListMap<SQLElement, SQLRowValues> allRows = new ListMap<>();
        for (final SQLRowValues vals : valsColl) {
            final SQLElement valsElem;
            if (requiredElem != null) {
                assert requiredElem.getTable() == vals.getTable();
                valsElem = requiredElem;
            } else {
                valsElem = dir.getElement(vals.getTable());
            }
            // Only main rows may be passed; private rows are stored through their owner.
            if (!isMain(valsElem, vals))
                throw new IllegalArgumentException("Passed instance is not a main row : " + vals);
            // Two passed rows in the same graph would be stored twice, so each passed row must
            // have its own cluster.
            if (!clusters.add(vals.getGraph()))
                throw new IllegalArgumentException("Duplicate cluster : " + vals);

            for (final SQLRowValues item : vals.getGraphItems()) {
                final SQLElement elem = dir.getElement(item.getTable());
                allRows.add(elem, item);
                // private rows are stored through their owner rows
                if (item != vals && !isMain(elem, item))
                    continue;

                if (item.hasID()) {
                    // rows with an ID are updated
                    rowsToUpdate.add(item);
                } else {
                    clustersWithRowsToInsert.add(item.getGraph());
                    rowsToInsertByElem.add(elem, item);
                }
            }
        }

        final UpdateScript updateScript;
        {
            updateScript = UpdateScript.create(dir, rowsToUpdate, graphsToUpdate, ls, null, inDBMap);
        }

        final InsertScript insertScript;
        final Map<SQLRowValues, LinksToRestore> linksToRestoreByPassed;
        {
            // save graph before flattening it
            final Map<SQLRowValues, SQLRowValues> fromParameter = new IdentityHashMap<>();
            final Map<SQLRowValues, SQLRowValues> toParameter = new IdentityHashMap<>();
            for (final SQLRowValuesCluster cluster : clustersWithRowsToInsert) {
                // Deep copies the clusters because the insert graphs are pruned and their links
                // cut or flattened below; the passed graphs must stay intact for the update and
                // for mapping results back.
                final Map<SQLRowValues, SQLRowValues> m = cluster.deepCopy(false);
                fromParameter.putAll(m);
            }
            // toParameter maps each copy back to its passed row, used both for the insert result
            // mapping and for the links to restore.
            CollectionUtils.invertMap(toParameter, fromParameter);

            // copies of the main rows to insert
            final List<SQLRowValues> insertScriptRows = new ArrayList<>();
            // all rows that will be inserted (including owned private rows)
            final Set<SQLRowValues> insertScriptAllRows = new IdentityHashSet<>();
            // rows of the private graph of each passed main row
            final Map<SQLRowValues, Set<SQLRowValues>> privateGraphRowsByPassedRows = new IdentityHashMap<>();
            for (final Map.Entry<SQLElement, List<SQLRowValues>> e : rowsToInsertByElem.entrySet()) {
                final SQLElement elem = e.getKey();
                final SQLRowValues elemGraph = elem.createGraph();
                for (final SQLRowValues mainRowToInsert : e.getValue()) {
                    final SQLRowValues graphToInsert = graphsToUpdate.getGraphToInsert(elem, mainRowToInsert).getGraph(elem, mainRowToInsert);
                    final SQLRowValues copy = Objects.requireNonNull(fromParameter.get(mainRowToInsert));
                    insertScriptRows.add(copy);
                    // Rows reachable inside the element graph are the private rows inserted along
                    // with this main row.
                    final IdentitySet<SQLRowValues> insertRows = copy.getReachableInside(elemGraph);
                    insertScriptAllRows.addAll(insertRows);
                    privateGraphRowsByPassedRows.put(mainRowToInsert, insertRows);
                    // Null means the whole private graph is inserted, so nothing is pruned.
                    if (graphToInsert != null) {
                        // only keep the part of the private graph to insert
                        final SQLRowValuesToRetain toRetain = copy.createToRetain(graphToInsert, true);
                        toRetain.setScope(insertRows);
                        toRetain.prune();
                    }
                }
            }
            // links to private rows without ID, by main row of the insert script
            final ListMap<SQLRowValues, SQLElementRowLink> linksToNewRowInUpdateScript = ListMap.decorate(new IdentityHashMap<SQLRowValues, List<SQLElementRowLink>>());
            // all rows of the graphs to insert
            final Map<SQLTable, List<SQLRowValues>> byTable = SQLRowValues.getGraphs(insertScriptRows)
                    .stream().map(SQLRowValuesCluster::getItems).flatMap(Collection::stream).collect(Collectors.groupingBy(RowLike::getTable));
            for (final Map.Entry<SQLTable, List<SQLRowValues>> e : byTable.entrySet()) {
                final SQLElement elem = dir.getElement(e.getKey());
                // Only non composition links are examined; a link crossing between the insert
                // graph and other rows would otherwise make the insert also touch rows it does not
                // own.
                for (final SQLElementLink link : elem.getOwnedLinks().getByPath().values()) {
                    // compositions are left as is
                    if (link.getLinkType() == SQLElementLink.LinkType.COMPOSITION)
                        continue;
                    for (final SQLRowValues ownerRow : e.getValue()) {
                        for (final SQLElementRowLink linkRow : link.getRowLinks(ownerRow)) {
                            if (linkRow.getOwned() instanceof SQLRowValues) {
                                final SQLRowValues ownedRow = (SQLRowValues) linkRow.getOwned();

                                final boolean ownerInInsertScript = insertScriptAllRows.contains(ownerRow);
                                final boolean ownedInInsertScript = insertScriptAllRows.contains(ownedRow);
                                // The owner is inserted but the owned row is not: an existing
                                // owned row is reduced to its ID, a new one is created by the
                                // update so the link must wait until it has an ID.
                                if (ownerInInsertScript && !ownedInInsertScript) {
                                    if (ownedRow.hasID()) {
                                        // the owned row already exists, only keep its ID
                                        linkRow.flatten();
                                    } else {
                                        // private row created by the UpdateScript : the link is restored once both
                                        // scripts have run
                                        assert link.getOwned().isPrivate() : "If no ID and not private should have been in InsertScript : " + linkRow;
                                        // The link is copied before being cut so it can be
                                        // replayed on the stored rows after both scripts ran.
                                        linksToNewRowInUpdateScript.add(elem.getMainRow(ownerRow), linkRow.copy());
                                        linkRow.cut();
                                    }
                                } else if (!ownerInInsertScript && ownedInInsertScript) {
                                    linkRow.cut();
                                }
                            }
                        }
                    }
                }
            }
            linksToRestoreByPassed = CollectionUtils.newHashMap(linksToNewRowInUpdateScript.size());
            for (final Map.Entry<SQLRowValues, List<SQLElementRowLink>> e : linksToNewRowInUpdateScript.entrySet()) {
                final SQLRowValues insertScriptRow = e.getKey();
                // Keyed by the passed row since the result of the insert is indexed by passed rows
                // through the result mapping.
                final SQLRowValues passedRow = toParameter.get(insertScriptRow);
                linksToRestoreByPassed.put(passedRow, new LinksToRestore(e.getValue(), privateGraphRowsByPassedRows.get(passedRow)));
            }
            final Map<SQLRowValuesCluster, SQLRowValues> clustersToInsert = new LinkedHashMap<>();
            // beware passed rows could be in the same cluster, so pass one row per cluster
            for (final SQLRowValues toInsert : insertScriptRows) {
                clustersToInsert.putIfAbsent(toInsert.getGraph(), toInsert);
            }
            insertScript = InsertScript.create(dir, clustersToInsert.values());
            if (insertScript != null) {
                // map the copies back to the passed rows
                insertScript.setResultMapping(toParameter::get);
            }
        }
        // Presumably null unless exactly one row was passed; it is handed over to build the
        // result.
        final SQLRowValues soleRow = CollectionUtils.getSole(valsColl);
        return new CommitScript(dir, soleRow, insertScript, updateScript, linksToRestoreByPassed);
    }

    private final static class LinksToRestore {
        // links cut from the rows to insert
        private final List<SQLElementRowLink> links;
        // rows of the private graph of the passed main row
        private final Set<SQLRowValues> privateGraphRows;

        private LinksToRestore(final List<SQLElementRowLink> links, Set<SQLRowValues> privateGraphRows) {
            super();
            this.links = links;
            this.privateGraphRows = privateGraphRows;
        }
    }

    private final SQLRowValues soleRow;

    private final InsertScript insert;
    private final UpdateScript update;
    private final Map<SQLRowValues, LinksToRestore> linksToRestoreByPassed;

    private CommitScript(SQLElementDirectory dir, SQLRowValues soleRow, InsertScript insert, UpdateScript update, Map<SQLRowValues, LinksToRestore> linksToRestoreByPassed) {
        super(dir, null);
        this.soleRow = soleRow;
        this.insert = insert;
        this.update = update;
        this.linksToRestoreByPassed = linksToRestoreByPassed;
        // Both may not be null at once since at least one row was passed.
        assert insert != null || update != null;
    }

    @Override
    public final int getStoreResultCount() {
        // Each main row with links to restore adds one store for the update that restores its
        // links.
        return (this.insert == null ? 0 : this.insert.getStoreResultCount()) + (this.update == null ? 0 : this.update.getStoreResultCount())
                + this.linksToRestoreByPassed.size();
    }

    final UpdateScript getUpdate() {
        return this.update;
    }

    /**
     * Only valid when this script has an update part.
     */
    public final SQLRowValues getUpdateSource(SQLRowValues targetRow) {
        return this.update.getSource(targetRow);
    }

    final InsertScript getInsert() {
        return this.insert;
    }

    @Override
    public final CommitStoreResult exec(Boolean checkValidity) throws SQLException {
        // reset counts and allow re-run
        resetCounts();
        return SQLUtils.executeAtomic(getSystemRoot().getDataSource(), ds -> _exec(checkValidity));
    }

    /**
     * Listeners are attached only for the duration of one sub-script, so the same listeners can be
     * added to each script in turn.
     */
    private static CommitStoreResult exec(StoreDataScript script, Boolean checkValidity,
            List<SQLElementEventListener> listeners) throws SQLException {
        listeners.forEach(script::addListener);
        final CommitStoreResult res = script.exec(checkValidity);
        listeners.forEach(script::removeListener);
        return res;
    }

    public CommitStoreResult _exec(Boolean checkValidity) throws SQLException {
        final List<CommitStoreResult> storesList = new ArrayList<>(2);

        int totalRowCount = 0;
        final List<SQLElementEventListener> listeners = new ArrayList<>();
        this.collectListeners(listeners);

        final CommitStoreResult insertResult;
        if (getInsert() == null) {
            insertResult = null;
        } else {
            insertResult = exec(getInsert(), checkValidity, listeners);
            storesList.add(insertResult);
            totalRowCount += insertResult.getIndexedResults().size();
        }

        final CommitStoreResult updateResult;
        if (getUpdate() == null) {
            updateResult = null;
        } else {
            // give the update the IDs of the inserted rows
            if (insertResult != null)
                getUpdate().setMissingIDs(insertResult);
            updateResult = exec(getUpdate(), checkValidity, listeners);
            storesList.add(updateResult);
            totalRowCount += updateResult.getIndexedResults().size();
        }

        // no links to restore, skip remaining steps
        if (this.linksToRestoreByPassed.isEmpty()) {
            return CommitStoreResultBuilder.merge(storesList, getStoreResultCount(), totalRowCount, this.soleRow);
        }

        final Map<SQLRowValues, SQLRowValues> toPassedRow = new IdentityHashMap<>();
        final Function<SQLRowValues, SQLRowValues> insertMapping = getInsert().getResultMapping();
        final List<UpdateIndex> updatesForMissingIDs = new ArrayList<>();
        for (final Map.Entry<SQLRowValues, LinksToRestore> e : this.linksToRestoreByPassed.entrySet()) {
            final SQLRowValues mainRow = e.getKey();
            final LinksToRestore linksToRestore = e.getValue();
            final Set<SQLRowValues> privateGraphRows = linksToRestore.privateGraphRows;
            // The main row must have been inserted, since links to restore are only recorded for
            // main rows of the insert script, so insertResult is not null here.
            final SQLRowValues mainSource = insertResult.getStoredValues(mainRow);
            // restore the links cut from the inserted graph
            final List<SQLRowValues> toRetainList = new ArrayList<>();
            for (final SQLRowValues r : privateGraphRows) {
                final SQLRowValues passed = insertMapping.apply(r);
                final ChangeScript.ScriptStoreResult result = insertResult.getResult(passed, false);
                if (result != null) {
                    toRetainList.add(result.getStoredValues(passed));
                }
            }
            // Works on a copy of the stored graph restricted to the stored private rows, so the
            // stored values returned by the insert are not modified while the links are added.
            final Map<SQLRowValues, SQLRowValues> copyMap = mainSource.getGraph().createToRetainFromCollection(toRetainList).copy();
            final SQLRowValues mainTarget = copyMap.get(mainSource);
            final IdentitySet<SQLRowValues> joinRows = new IdentityHashSet<>();
            for (final SQLElementRowLink link : linksToRestore.links) {
                final SQLRowValues ownerRow = insertMapping.apply(link.getOwnerRow());
                assert mainRow.getGraph() == ownerRow.getGraph();

                final org.dordanex.sql.element.SQLElementLink elemLink = link.getLink();
                final RowRefLike storedOwned;
                final SQLRowValues ownedRow = insertMapping.apply((SQLRowValues) link.getOwned());
                try {
                    storedOwned = updateResult.getStoredRef(ownedRow);
                } catch (Exception exn) {
                    throw new IllegalStateException(
                            "Referenced private by InsertScript wasn't stored by the UpdateScript, maybe orphan ?", exn);
                }

                // Re-links the stored copy of the owner to the row the update stored; the owned
                // row may only get its ID now, so this happens after both scripts ran.
                final SQLRowValues newJoin = elemLink.addOwnedID(copyMap.get(insertResult.getStoredValues(ownerRow)), storedOwned);
                // null if no join row was created
                if (newJoin != null) {
                    toPassedRow.put(newJoin, insertMapping.apply(link.getJoinRow()));
                    // the join row is mapped here, not below
                    joinRows.add(link.getJoinRow());
                    totalRowCount++;
                }
            }
            // map the other private rows to the passed ones
            for (final SQLRowValues privateGraphRow : privateGraphRows) {
                // Join rows created by addOwnedID are already mapped to their passed row above;
                // every other inserted private row is mapped to its own passed row.
                if (!joinRows.remove(privateGraphRow)) {
                    final SQLRowValues passed = insertMapping.apply(privateGraphRow);
                    if (insertResult.getResult(passed, false) != null)
                        toPassedRow.put(copyMap.get(insertResult.getStoredValues(passed)), passed);
                }
            }
            // Every join row of a restored link must belong to the private graph of its main row,
            // otherwise it would have been removed in the loop above.
            if (!joinRows.isEmpty())
                throw new IllegalStateException("Some join rows weren't in the private graph :" + joinRows);
            // Each main row gets an update from its stored state to the copy with restored links,
            // so only the re-added links are written.
            updatesForMissingIDs.add(getDirectory().getElement(mainRow.getTable()).createUpdateIndexWithKnown(mainSource, mainTarget));
        }
        // no validity check for this script
        final CommitStoreResult updateOfInsert = exec(UpdateScript.create(updatesForMissingIDs), false, listeners);
        // The row count passed here already includes one row per join row created while restoring
        // links, counted in the loop above.
        final CommitStoreResultBuilder builder = new CommitStoreResultBuilder(ChangeScript.ScriptStoreMode.COMMIT, getStoreResultCount(), totalRowCount);
        // Links are only recorded when a row of the insert script points to a new private row of
        // the update, so both scripts must have run.
        assert storesList.size() == 2 : "If not both INSERT + UPDATE, cannot have cycle";
        builder.add(insertResult);
        builder.add(updateResult);
        builder.addUpdateOfInsert(updateOfInsert, toPassedRow::get);

        return builder.build(this.soleRow);
    }

    @Override
    public String toString() {
        final InsertScript ins = getInsert();
        final UpdateScript upd = getUpdate();
        final String suffix;
        if (ins != null && upd != null) {
            suffix = " for " + ins + " and " + upd;
        } else if (ins != null) {
            suffix = " for " + ins;
        } else {
            suffix = " for " + upd;
        }
        return super.toString() + suffix;
    }
}
