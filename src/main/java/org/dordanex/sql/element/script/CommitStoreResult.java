/*
 * Combines the results of a commit, made of several script store results, and answers questions
 * about each stored row by handing them to the matching ScriptStoreResult. Results are indexed by
 * the user row they stored. A row that was inserted and then changed by a later update is kept in
 * a separate map of InsertAndUpdate pairs. Lookups try the direct index first and fall back to
 * that map. A null row argument stands for the sole target given at creation. Instances come only
 * from create, which wraps the collections in read-only views, or from the shared empty instance.
 */
package org.dordanex.sql.element.script;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import org.dordanex.sql.element.script.ChangeScript.ScriptStoreMode;
import org.dordanex.sql.element.script.ChangeScript.ScriptStoreResult;
import org.dordanex.sql.element.script.UpdateScript.RowModifType;
import org.dordanex.sql.model.RowLike;
import org.dordanex.sql.model.RowRefLike;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValuesCluster.RowStoreResult;
import org.dordanex.sql.model.SQLRowValuesCluster.StoredRows;
import org.dordanex.sql.model.SQLTableEvent.Mode;
import org.dordanex.utils.CollectionUtils;

/**
 * Result of a {@link IScriptStoreResult#getStoreMode() commit} changes.
 *
 */
public final class CommitStoreResult implements IScriptStoreResult {

    /**
     * Mode NONE, zero changed rows, no results and a null sole target: getResult(null, false)
     * looks up null in an empty map and so returns null.
     */
    private static final CommitStoreResult EMPTY = new CommitStoreResult(ScriptStoreMode.NONE, 0, Collections.emptyList(),
            Collections.emptyMap(), Collections.emptyMap(), null);

    /**
     * The singleton result when nothing has been commited. <code>{@link #getChangedRowCount()}==0</code>,
     * {@link #getStoreMode()} is <code>{@link ScriptStoreMode#NONE}</code> and
     * {@link #getResult(SQLRowValues, boolean) getResult(vals, false)} returns <code>null</code>.
     *
     * @return the empty result.
     */
    public static final CommitStoreResult empty() {
        return EMPTY;
    }

    /**
     * A non-null sole target must have a direct result, so that a later getResult(null) can
     * resolve it. A target present only in indexedUpdateOfInsert fails here with a
     * NullPointerException. The unmodifiable wrappers are views, not copies, so the caller must
     * not change the passed collections afterwards.
     */
    static final CommitStoreResult create(ScriptStoreMode mode, int changedRowCount, SQLRowValues soleTarget, List<ScriptStoreResult> uniqResults, Map<SQLRowValues, ScriptStoreResult> indexedResults,
            Map<SQLRowValues, InsertAndUpdate> indexedUpdateOfInsert) {
        // if not null, must have the key
        if (soleTarget != null)
            Objects.requireNonNull(indexedResults.get(soleTarget), "Missing result for passed instance");
        return new CommitStoreResult(mode, changedRowCount, Collections.unmodifiableList(uniqResults),
                Collections.unmodifiableMap(indexedResults), Collections.unmodifiableMap(indexedUpdateOfInsert), soleTarget);
    }

    /**
     * Pairs the result of inserting a row passed by the user with the result of a later update of
     * that insert. updateTarget is the row the update result is indexed by, which need not be the
     * passed row. The insert result is null when the passed row had no direct result when the pair
     * was made.
     */
    public static final class InsertAndUpdate {
        private final ScriptStoreResult insert;
        private final ScriptStoreResult updateOfInsert;
        private final SQLRowValues updateTarget;

        InsertAndUpdate(ScriptStoreResult insert, SQLRowValues updateTarget, ScriptStoreResult updateOfInsert) {
            super();
            this.insert = insert;
            this.updateOfInsert = updateOfInsert;
            this.updateTarget = updateTarget;
        }

        public final ScriptStoreResult getInsertResult() {
            return this.insert;
        }

        public final SQLRowValues getUpdateTarget() {
            return this.updateTarget;
        }

        public final ScriptStoreResult getUpdateResult() {
            return this.updateOfInsert;
        }
    }

    private final ScriptStoreMode storeMode;
    private final List<ScriptStoreResult> results;
    /**
     * When built by CommitStoreResultBuilder this is an identity map, so only the very
     * SQLRowValues instances that were stored are found.
     */
    private final Map<SQLRowValues, ScriptStoreResult> indexedResults;
    /**
     * The builder removes each row from indexedResults when it adds the row here.
     */
    private final Map<SQLRowValues, InsertAndUpdate> insertAndUpdateResults;
    // assume not that many rows
    private final int storedCount, changedRowCount;
    /**
     * Used in place of a null row argument; may itself be null, in which case a required lookup
     * with a null row throws "No default result".
     */
    private final SQLRowValues soleTarget;

    private CommitStoreResult(ScriptStoreMode mode, int changedRowCount, List<ScriptStoreResult> uniqResults, Map<SQLRowValues, ScriptStoreResult> indexedResults,
            Map<SQLRowValues, InsertAndUpdate> indexedUpdateOfInsert, SQLRowValues soleTarget) {
        super();
        this.storeMode = mode;
        this.results = uniqResults;
        this.indexedResults = indexedResults;
        this.insertAndUpdateResults = indexedUpdateOfInsert;
        // Computed once from every result, including update results. For example, results storing
        // 2 and 3 rows give 5.
        int sc = 0;
        for (final ScriptStoreResult res : uniqResults)
            sc += res.getStoredCount();
        this.storedCount = sc;
        this.changedRowCount = changedRowCount;
        this.soleTarget = soleTarget;
    }

    @Override
    public final ScriptStoreMode getStoreMode() {
        return this.storeMode;
    }

    public final List<ScriptStoreResult> getResults() {
        return this.results;
    }

    /**
     * Throws IllegalStateException for zero or several results, so also for the empty instance.
     */
    public final ScriptStoreResult getSingleResult() {
        if (this.results.size() != 1)
            throw new IllegalStateException("Not one single result : " + results);
        else
            return this.results.get(0);
    }

    /**
     * Get all {@link ScriptStoreResult}s indexed by the rows they stored.
     *
     * @return all results.
     */
    public final Map<SQLRowValues, ScriptStoreResult> getIndexedResults() {
        return this.indexedResults;
    }

    @Override
    public final Set<SQLRowValues> getStoredTargets() {
        // Only the keys of the direct index, so rows held as insert-and-update pairs are not
        // listed.
        return this.getIndexedResults().keySet();
    }

    /**
     * Get the result for this row when it is stored directly.
     *
     * @param vals a user row, can be <code>null</code> to use the sole target.
     * @return the result, never <code>null</code>.
     */
    public final ScriptStoreResult getResult(SQLRowValues vals) {
        return this.getResult(vals, true);
    }

    /**
     * With required false, a row with no direct result gives null instead of an
     * IllegalArgumentException.
     */
    public final ScriptStoreResult getResult(SQLRowValues vals, boolean required) {
        return this.getResult(this.getIndexedResults(), vals, required);
    }

    /**
     * Always required, so a row without a pair throws IllegalArgumentException.
     */
    public final InsertAndUpdate getInsertAndUpdate(SQLRowValues vals) {
        return this.getResult(this.insertAndUpdateResults, vals, true);
    }

    public final boolean hasUpdatesOfInserts() {
        return !this.insertAndUpdateResults.isEmpty();
    }

    /**
     * Shared by both maps. The exception message tells whether the default target or a given row
     * was missing.
     */
    private final <R> R getResult(Map<SQLRowValues, R> map, SQLRowValues vals, boolean required) {
        final R res = map.get(vals == null ? this.soleTarget : vals);
        if (required && res == null)
            throw new IllegalArgumentException(vals == null ? "No default result" : "No result for " + vals);
        return res;
    }

    // all results should be disjoint
    @Override
    public int getStoredCount() {
        return this.storedCount;
    }

    @Override
    public int getChangedRowCount() {
        return this.changedRowCount;
    }

    @Override
    public RowRefLike getStoredRef(SQLRowValues vals) {
        return this.getResultFrom(false, vals, StoredRows::getStoredRef);
    }

    @Override
    public SQLRow getStoredRow(SQLRowValues vals) {
        return this.getResultFrom(false, vals, StoredRows::getStoredRow);
    }

    @Override
    public SQLRowValues getStoredValues(SQLRowValues vals) {
        return this.getResultFrom(false, vals, StoredRows::getStoredValues);
    }

    @Override
    public RowModifType getModifType(SQLRowValues vals) {
        // Uses the insert side of a pair, so a row inserted and then updated reports its
        // insertion. A null insert result also maps to INSERTION.
        return this.getResultFrom(true, vals, (t, u) -> {
            if (t == null)
                return RowModifType.INSERTION;
            else
                return t.getModifType(u);
        });
    }

    /**
     * The direct result is applied with the passed row. Otherwise getInsertAndUpdate throws if
     * there is no pair either. With first, func gets the insert result and the passed row. Without
     * it, func gets the update result and its own updateTarget, because that result is indexed by
     * the update's row and not by the passed one. For example, getStoredRow of an
     * inserted-then-updated row comes from the update.
     */
    private final <R> R getResultFrom(boolean first, SQLRowValues vals, BiFunction<ScriptStoreResult, SQLRowValues, R> func) {
        final ScriptStoreResult res = this.getResult(vals, false);
        if (res != null)
            return func.apply(res, vals);
        else {
            final InsertAndUpdate rr = this.getInsertAndUpdate(vals);
            if (first)
                return func.apply(rr.insert, vals);
            else
                return func.apply(rr.updateOfInsert, rr.updateTarget);
        }
    }

    @Override
    public RowStoreResult getRowResult(SQLRowValues vals, boolean required) {
        // Only the direct index is searched, so rows held as pairs give null, or throw when
        // required.
        final ScriptStoreResult res = this.getResult(vals, required);
        if (res == null) {
            // With required true, getResult has already thrown, so reaching here implies it was
            // false.
            assert !required;
            return null;
        } else
            return res.getRowResult(vals, required);
    }

    @Override
    public Map<Mode, Integer> getModifTypesCount() {
        // Sums the counts per mode over all results. For example, 2 and 3 for the same mode give
        // 5. Math.addExact throws ArithmeticException on int overflow.
        final Map<Mode, Integer> res = new HashMap<>();
        for (final ScriptStoreResult storeRes : this.getResults())
            for (final Entry<Mode, Integer> e : storeRes.getModifTypesCount().entrySet())
                res.merge(e.getKey(), e.getValue(), Math::addExact);
        return res;
    }

    @Override
    public SQLRowValues getToStoreGraph() {
        // Needs a direct result for the sole target; throws IllegalArgumentException if there is
        // none.
        return this.getResult(null).getToStoreGraph();
    }

    @Override
    public RowModifType getDBModifType(RowLike r) {
        // Returns the first type other than NONE met in the iteration order given by the list
        // iterator, or NONE if no result reports a change.
        for (final ListIterator<ScriptStoreResult> listIter = CollectionUtils.getListIterator(this.getResults(), true); listIter.hasNext();) {
            final ScriptStoreResult storeRes = listIter.next();
            final RowModifType modifType = storeRes.getDBModifType(r);
            if (modifType != RowModifType.NONE)
                return modifType;
        }
        return RowModifType.NONE;
    }

    @Override
    public Set<String> getSentFields(SQLRowValues toStore) {
        // toStore must have a direct result; a null toStore uses the sole target.
        return this.getResult(toStore).getSentFields(toStore);
    }

    @Override
    public String toString() {
        // Reports only the summed stored count.
        return this.getClass().getSimpleName() + " stored " + this.getStoredCount() + " row(s)";
    }

}
