/*
 * Answers questions about one stored, non-merged UpdateIndex after its script ran.
 * createScriptStoreResult wraps the store result in a ScriptStoreResult that tells, for each
 * target row, whether it was inserted, modified or left alone, and which reference and values it
 * now has. Rows that were sent are answered from the store result, while rows without an update
 * row, or whose update sent nothing, fall back to their frozen source. The combined graph of
 * stored values is built on first request and cached.
 */
package org.dordanex.sql.element.script;

import static org.dordanex.sql.element.script.UpdateScript.STORE_MODE;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.dordanex.sql.element.script.ChangeScript.ScriptStoreMode;
import org.dordanex.sql.element.script.ChangeScript.ScriptStoreResult;
import org.dordanex.sql.element.script.UpdateScript.RowModifType;
import org.dordanex.sql.model.RowLike;
import org.dordanex.sql.model.RowRefLike;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValues.ForeignCopyMode;
import org.dordanex.sql.model.SQLRowValues.SQLDefaultCopyMode;
import org.dordanex.sql.model.SQLRowValuesCluster;
import org.dordanex.sql.model.SQLRowValuesCluster.RowStoreResult;
import org.dordanex.sql.model.SQLRowValuesCluster.StoreResult;
import org.dordanex.sql.model.SQLTableEvent.Mode;
import org.dordanex.utils.Tuple2;

final class UpdateScriptRowResult {

    private final UpdateScript parent;
    private final UpdateIndex index;
    /**
     * May be null, meaning nothing was stored; most queries then answer with source values, NONE,
     * zero or empty results.
     */
    private final StoreResult storeResult;

    /**
     * Lazily built by getTargetToStoredMap; maps each original target row to its row in the result
     * graph.
     */
    private Map<SQLRowValues, SQLRowValues> storedVals;

    UpdateScriptRowResult(final UpdateScript parent, final UpdateIndex index, final StoreResult result) {
        super();
        this.parent = Objects.requireNonNull(parent);
        this.index = Objects.requireNonNull(index);
        assert !index.isMerged() : "As stated in the javadoc, this a for one row. The overall result is a CommitStoreResult from all the createScriptStoreResult()";
        this.storeResult = result;
    }

    final UpdateScript getParent() {
        return this.parent;
    }

    final UpdateIndex getIndex() {
        return this.index;
    }

    final StoreResult getStoreResult() {
        return this.storeResult;
    }

    public final Set<SQLRowValues> getConsideredTargets() {
        return this.getIndex().getConsideredTargets();
    }

    final ScriptStoreResult createScriptStoreResult(final int changedRowCount) {
        final UpdateIndex idx = this.getIndex();
        return new ScriptStoreResult(changedRowCount, this.getStoreResult()) {

            @Override
            public ScriptStoreMode getStoreMode() {
                return ScriptStoreMode.UPDATE;
            }

            @Override
            public SQLRowValues getToStoreGraph() {
                return idx.getTarget();
            }

            @Override
            public RowModifType getModifType(final SQLRowValues toStore) {
                return UpdateScriptRowResult.this.getStoredValues(toStore).get0();
            }

            @Override
            public RowRefLike getStoredRef(SQLRowValues vals) {
                if (vals == null)
                    vals = idx.getTarget();
                // if vals was changed return the stored
                if (this.getStoreRes() != null && idx.getUpdateRow(vals) != null)
                    return this.getStoreRes().getStoredRef(vals);
                // else return the source
                final SQLRowValues sourceRow = idx.getSource(vals);
                if (sourceRow == null)
                    throw new IllegalStateException("Ignored row : " + vals);
                return sourceRow.asRowRefLike();
            }

            @Override
            public SQLRow getStoredRow(final SQLRowValues vals) {
                final SQLRowValues stored = this.getStoredValues(vals);
                return stored == null ? null : stored.asRow();
            }

            @Override
            public SQLRowValues getStoredValues(final SQLRowValues vals) {
                return UpdateScriptRowResult.this.getStoredValues(vals).get1();
            }

            @Override
            public RowStoreResult getRowResult(final SQLRowValues vals, final boolean required) {
                final SQLRowValues realVals;
                if (vals == null) {
                    realVals = idx.getTarget();
                } else {
                    idx.checkIsTargetRow(vals);
                    realVals = vals;
                }
                // if no updates then only merged ids and unchanged rows need to be considered
                if (!required && this.getStoreRes() == null)
                    return null;
                else
                    return this.getStoreRes().getRowResult(realVals, required);
            }

            @Override
            public int getStoredCount() {
                // Only update rows with something to send count as stored once a store happened.
                if (this.getStoreRes() == null)
                    return 0;
                // A row counts only if the store mode gives its update row a store type, so empty
                // update rows are not counted.
                return (int) idx.getUpdateRows().stream().filter(r -> STORE_MODE.getStoreType(r) != null).count();
            }

            @Override
            public Map<Mode, Integer> getModifTypesCount() {
                if (this.getStoreRes() == null)
                    return Collections.emptyMap();
                return SQLRowValuesCluster.getModifTypesCount(
                        this.getSentValues().stream().map(this::getRowResult).collect(Collectors.toList()));
            }

            @Override
            public Set<SQLRowValues> getSentValues() {
                if (this.getStoreRes() == null)
                    return Collections.emptySet();
                // The sent rows are the keys of the update map, meaning every target that has an
                // update row.
                return Collections.unmodifiableSet(idx.getUpdateTargets());
            }

            @Override
            public Set<SQLRowValues> getStoredTargets() {
                return UpdateScriptRowResult.this.getConsideredTargets();
            }

            @Override
            public RowModifType getDBModifType(RowLike r) {
                return UpdateScriptRowResult.this.getModifType(r);
            }

            @Override
            public Set<String> getSentFields(final SQLRowValues toStore) {
                // null means this row sent no fields, either because it has no update row or
                // because its update row has no store type.
                final SQLRowValues updateRow = idx.getUpdateRow(toStore);
                if (updateRow == null || STORE_MODE.getStoreType(updateRow) == null)
                    return null;
                else
                    return updateRow.getFields();
            }
        };
    }

    // merge unchanged values from source and modified value from store
    private final Map<SQLRowValues, SQLRowValues> mergeUnchangedAndModifiedValues() {
        final UpdateIndex idx = this.getIndex();
        if (this.storeResult == null)
            return Collections.unmodifiableMap(idx.getTarget2Source());
        // only copy the considered rows
        final Map<SQLRowValues, SQLRowValues> pruneMap = idx.getTarget().getGraph()
                .createToRetainFromCollection(this.getConsideredTargets()).copy(false);
        final Iterator<Map.Entry<SQLRowValues, SQLRowValues>> iter = pruneMap.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<SQLRowValues, SQLRowValues> e = iter.next();
            final SQLRowValues targetRow = e.getKey();
            final SQLRowValues resRow = e.getValue();
            final SQLRowValues sourceRow = idx.getSource(targetRow);
            final SQLRowValues updateRow = idx.getUpdateRow(targetRow);
            assert sourceRow != null || updateRow != null : "copyRetaining() should not have kept " + targetRow;
            final SQLRowValues storedVals;
            if (updateRow == null) {
                assert sourceRow != null;
                // A row without an update row is kept from the source unless the parent cut its
                // join in memory; then its copy is detached from the result graph, with links
                // turned into IDs or removed, and dropped from the map.
                if (this.getParent().getJoinsCutInMemory().contains(targetRow)) {
                    resRow.detach(ForeignCopyMode.COPY_ID_OR_RM);
                    iter.remove();
                    continue;
                } else {
                    // the DB row didn't change
                    storedVals = sourceRow;
                }
            } else {
                // An update row that sends nothing leaves the database row as the source has it,
                // so the source values are used.
                if (getUpdateRowModifType(updateRow) == RowModifType.NONE) {
                    // empty update
                    storedVals = sourceRow;
                } else {
                    // the DB row changed
                    storedVals = this.storeResult.getRowResult(targetRow).getStoredValues();
                }
            }
            if (storedVals == null)
                throw new IllegalStateException("Stored row not found for " + targetRow);
            int graphSize = 0;
            assert (graphSize = resRow.getGraphSize()) > 0;
            // Keeps only the copy's links, then fills every other field from the stored values
            // with foreign rows reduced to IDs; existing links win, so the graph keeps the same
            // size, as the assert checks.
            resRow.retainAll(new HashSet<>(resRow.getForeigns().keySet()));
            resRow.putAllAbsent(storedVals.getAllValues(ForeignCopyMode.COPY_ID_OR_RM, SQLDefaultCopyMode.COPY));
            assert graphSize == resRow.getGraphSize();
        }
        final SQLRowValues storedRow = pruneMap.get(idx.getTarget());
        // set empty referents now that we have modified all the rows
        for (final Entry<SQLRowValues, Set<SQLField>> e : idx.getEmptyReferents().entrySet()) {
            final SQLRowValues referentRow = pruneMap.get(e.getKey());
            for (final SQLField refField : e.getValue()) {
                referentRow.setEmptyReferents(refField);
            }
        }
        // Freezing the root freezes the result graph; the map's size must match the graph's, as
        // the assert checks.
        storedRow.freeze();
        assert pruneMap.size() == storedRow.getGraphSize() : "Graphs rows and map rows are incoherent";
        return Collections.unmodifiableMap(pruneMap);
    }

    final Map<SQLRowValues, SQLRowValues> getTargetToStoredMap() {
        if (this.storedVals == null)
            this.storedVals = this.mergeUnchangedAndModifiedValues();
        return this.storedVals;
    }

    /**
     * A null row means the root target. Without a store every row is NONE; a row with no update
     * row asks the parent script; a row with one is typed from its store mode.
     */
    public final Tuple2<RowModifType, SQLRowValues> getStoredValues(SQLRowValues v) {
        final UpdateIndex idx = this.getIndex();
        if (v == null)
            v = idx.getTarget();
        final SQLRowValues updateRow = idx.getUpdateRow(v);
        final SQLRowValues storedVals = this.getTargetToStoredMap().get(v);
        final RowModifType res;
        if (this.storeResult == null) {
            res = RowModifType.NONE;
        } else if (updateRow == null) {
            res = this.getNonUpdatedModifType(v);
        } else {
            if (storedVals == null)
                throw new IllegalStateException("Stored row not found for " + v);
            res = getUpdateRowModifType(updateRow);
        }
        assert res != null;
        return Tuple2.create(res, storedVals);
    }

    /**
     * No store type means nothing is sent (NONE); ROW_UPDATED is a MODIFICATION, which must not
     * touch the archive field; any other value must be ROW_ADDED and counts as INSERTION.
     */
    static final RowModifType getUpdateRowModifType(SQLRowValues updateRow) {
        final RowModifType res;
        final Mode storeType = STORE_MODE.getStoreType(updateRow);
        if (storeType == null) {
            res = RowModifType.NONE;
        } else if (storeType == Mode.ROW_UPDATED) {
            assert updateRow.getTable().getArchiveField() == null
                    || !updateRow.contains(updateRow.getTable().getArchiveField());
            res = RowModifType.MODIFICATION;
        } else {
            assert storeType == Mode.ROW_ADDED : "Invalid mode : " + storeType;
            res = RowModifType.INSERTION;
        }
        return res;
    }

    private final RowModifType getNonUpdatedModifType(final SQLRowValues targetRow) {
        assert this.index.getUpdateRow(targetRow) == null;
        // A row without an ID cannot have changed in the database, so it is NONE before the parent
        // is asked; a null answer from the parent also counts as NONE.
        if (!targetRow.hasID())
            return RowModifType.NONE;
        final RowModifType res = this.getModifType(targetRow);
        if (res != null)
            return res;
        return RowModifType.NONE;
    }

    final RowModifType getModifType(final RowLike r) {
        return this.getParent().getModifType(r, this);
    }

}
