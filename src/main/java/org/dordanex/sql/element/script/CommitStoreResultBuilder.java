/*
 * Collects script store results of one store mode into the collections that
 * CommitStoreResult.create takes. It rejects any row stored twice and keeps a running total of
 * changed rows. The add methods append results and index the rows they stored. addUpdateOfInsert
 * moves rows from the direct index into insert-and-update pairs. build checks the expected counts
 * by assertion and creates the result. merge combines results that are already built.
 */
package org.dordanex.sql.element.script;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.function.UnaryOperator;

import org.dordanex.sql.element.script.ChangeScript.ScriptResult;
import org.dordanex.sql.element.script.ChangeScript.ScriptStoreMode;
import org.dordanex.sql.element.script.ChangeScript.ScriptStoreResult;
import org.dordanex.sql.element.script.CommitStoreResult.InsertAndUpdate;
import org.dordanex.sql.element.script.UpdateScript.RowModifType;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.utils.ExceptionUtils;

public final class CommitStoreResultBuilder {

    // merge without UPDATE results
    public static CommitStoreResult merge(Collection<CommitStoreResult> list, int count, int totalRowCount, SQLRowValues soleTarget) {
        final int size = list.size();
        final CommitStoreResult res;
        if (size == 0)
            res = CommitStoreResult.empty();
        else if (size == 1)
            res = list.iterator().next();
        else {
            final CommitStoreResultBuilder builder = new CommitStoreResultBuilder(ScriptStoreMode.COMMIT, count, totalRowCount);
            for (final CommitStoreResult c : list)
                builder.add(c);
            res = builder.build(soleTarget);
        }
        return res;
    }

    private final ScriptStoreMode storeMode;
    /**
     * Checked only by the assertions in build: the number of results, and the combined size of
     * both row maps.
     */
    private final int expectedResultsCount, expectedTotalRowCount;
    private final List<ScriptStoreResult> results;
    private final Map<SQLRowValues, ScriptStoreResult> indexedResults;
    private Map<SQLRowValues, InsertAndUpdate> indexedInsertAndUpdate;
    /**
     * Sum of the parts, or -1 for good once any part reports a negative count.
     */
    private int changedRowCount;

    CommitStoreResultBuilder(ScriptStoreMode mode, int count, int totalRowCount) {
        super();
        this.changedRowCount = 0;
        this.storeMode = mode;
        this.expectedResultsCount = count;
        this.expectedTotalRowCount = totalRowCount;
        this.results = new ArrayList<>(count);
        // Identity keys: two distinct SQLRowValues with equal content count as different rows.
        this.indexedResults = new IdentityHashMap<>(totalRowCount);
        this.indexedInsertAndUpdate = new IdentityHashMap<>();
    }

    public final void add(ScriptStoreResult scriptRes) {
        // Every added result must have the builder's mode.
        ExceptionUtils.requireEquals(this.storeMode, scriptRes.getStoreMode(), "ScriptStoreMode mismatch");
        this.addChangedCount(scriptRes);

        this.results.add(scriptRes);
        // A duplicate throws only after the result and its count were already added, so the
        // builder is then partly updated.
        for (final SQLRowValues item : scriptRes.getStoredTargets()) {
            final ScriptStoreResult prev = this.indexedResults.put(item, scriptRes);
            if (prev != null)
                throw new IllegalArgumentException("Duplicate item : " + item);
        }
        // The root graph of the result must be one of its stored targets.
        assert this.indexedResults.containsKey(scriptRes.getToStoreGraph());
    }

    private void addChangedCount(ScriptResult res) {
        // For example, adding 3, then -1, then 4 leaves -1.
        if (this.changedRowCount >= 0) {
            if (res.getChangedRowCount() < 0)
                this.changedRowCount = -1;
            else
                this.changedRowCount += res.getChangedRowCount();
        }
    }

    public final void add(CommitStoreResult res) {
        if (res.hasUpdatesOfInserts())
            throw new UnsupportedOperationException();
        this.addChangedCount(res);
        this.results.addAll(res.getResults());
        // Duplicates are found through the size. For example, 4 indexed rows plus 3 new ones
        // sharing one row give 6 instead of 7. The overlapping rows are already overwritten when
        // this throws.
        final int size = this.indexedResults.size();
        this.indexedResults.putAll(res.getIndexedResults());
        if (size + res.getIndexedResults().size() != this.indexedResults.size())
            throw new IllegalArgumentException("Duplicate rows");
    }

    /**
     * res must be an UPDATE result and the builder a COMMIT one. toInsert maps each updated row
     * back to the row that was passed to the insert. That passed row then leaves the direct index
     * and gets a pair of its insert result, if any, and the update result.
     */
    public final void addUpdateOfInsert(CommitStoreResult res, UnaryOperator<SQLRowValues> toInsert) {
        if (res.getStoreMode() != ScriptStoreMode.UPDATE)
            throw new IllegalArgumentException("Not an update " + res);
        if (this.storeMode != ScriptStoreMode.COMMIT)
            throw new IllegalStateException("Not a commit " + this);
        this.addChangedCount(res);

        // The update results count towards the expected result count and the stored count.
        this.results.addAll(res.getResults());
        for (final Entry<SQLRowValues, ScriptStoreResult> e : res.getIndexedResults().entrySet()) {
            final SQLRowValues r = e.getKey();
            final ScriptStoreResult fixLinkUpdate = e.getValue();

            // replace the direct result of the passed row by its insert and update results
            final SQLRowValues passedRow = Objects.requireNonNull(toInsert.apply(r), () -> "Missing passed row for " + r);
            // Removing keeps each passed row in only one map, matching the assertion in build that
            // adds both map sizes.
            final ScriptStoreResult prevRes = this.indexedResults.remove(passedRow);
            if (prevRes == null)
                assert fixLinkUpdate.getModifType(r) == RowModifType.INSERTION;
            else {
                assert prevRes.getModifType(passedRow) == RowModifType.INSERTION;
                assert fixLinkUpdate.getModifType(r) == RowModifType.MODIFICATION || fixLinkUpdate.getModifType(r) == RowModifType.NONE;
            }
            // A second update for the same passed row throws, with the earlier results already
            // added.
            final Object prev = this.indexedInsertAndUpdate.put(passedRow, new InsertAndUpdate(prevRes, r, fixLinkUpdate));
            if (prev != null)
                throw new IllegalStateException("Duplicate for " + passedRow);
        }
    }

    final int getIndexedResultsCount() {
        return this.indexedResults.size();
    }

    public final CommitStoreResult build(SQLRowValues soleTarget) {
        return this.build(soleTarget, -1);
    }

    /**
     * A negative argument means the accumulated count is used. Otherwise the given count must
     * equal the accumulated one, unless that is unknown (-1). For example, accumulated 5 and given
     * 6 throws.
     */
    public final CommitStoreResult build(SQLRowValues soleTarget, int totalChangedRowCount) {
        assert this.results.size() == this.expectedResultsCount;
        assert this.indexedResults.size() + this.indexedInsertAndUpdate.size() == this.expectedTotalRowCount : "Expected " + this.expectedTotalRowCount + " rows, but got "
                + (this.indexedResults.size() + this.indexedInsertAndUpdate.size());
        if (totalChangedRowCount < 0)
            totalChangedRowCount = this.changedRowCount;
        else if (this.changedRowCount >= 0)
            ExceptionUtils.requireEquals(this.changedRowCount, totalChangedRowCount, "Total changed row counts unequal");
        return CommitStoreResult.create(this.storeMode, totalChangedRowCount, soleTarget, this.results, this.indexedResults, this.indexedInsertAndUpdate);
    }

}
