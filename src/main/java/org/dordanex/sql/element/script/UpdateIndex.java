/*
 * Records what one update script will do to a frozen source row graph: it maps each target row to
 * its source row and to a new update row, and it gathers rows to archive or delete, referents to
 * be emptied, and foreign keys that can only be filled once owned rows are inserted. Indexes built
 * for private children are folded into their owner's index through put and add, which link the
 * child update graph under a field of the owner's update row. merge combines several indexes into
 * one that keeps only the update maps, the archive and delete sets, and unresolved missing IDs.
 * The index is then turned into an UpdateScript through createScript or exec.
 */
package org.dordanex.sql.element.script;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.element.script.ChangeScript.ScriptStoreResult;
import org.dordanex.sql.model.RowLike;
import org.dordanex.sql.model.RowRef;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValuesCluster;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.SQLTableEvent;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ExceptionUtils;
import org.dordanex.utils.SetMap;
import org.dordanex.utils.cc.IdentityHashSet;
import org.dordanex.utils.cc.IdentitySet;

/**
 * An index of all row that are created, modified, or archived by one script, with associated
 * modifications.
 * 
 * @see UpdateScript
 */
public final class UpdateIndex {

    /**
     * A single index is returned itself rather than copied, so the caller gets back the very
     * instance it passed in; two or more go through the merging constructor.
     */
    static final UpdateIndex merge(Collection<UpdateIndex> indexes) {
        final int size = indexes.size();
        if (size == 0)
            throw new IllegalArgumentException("Empty");
        else if (size == 1)
            return indexes.iterator().next();
        else
            return new UpdateIndex(indexes);
    }

    /**
     * A foreign key left null until the row it must reference has been inserted: fkRow holds the
     * key field and ownedVal is the row whose new ID is needed.
     */
    private static final class MissingID {
        private final SQLRowValues fkRow;
        private final String fkField;
        private final SQLRowValues ownedVal;

        private MissingID(SQLRowValues fkRow, String fkField, SQLRowValues ownedVal) {
            super();
            this.fkRow = fkRow;
            this.fkField = fkField;
            this.ownedVal = ownedVal;
        }

        final SQLRowValues getFKRow() {
            return this.fkRow;
        }

        /**
         * Passing null leaves the field present but empty; setMissingIDs later calls it again with
         * the stored reference.
         */
        final void setFK(RowRef id) {
            this.getFKRow().putForeignID(this.fkField, id);
        }
    }

    private final SQLElementDirectory dir;
    private final SQLElement elem;
    /**
     * Identity map, so two rows with equal values stay distinct keys; the constructor seeds it
     * with the root target and add() brings in entries from child indexes.
     */
    private final Map<SQLRowValues, SQLRowValues> target2source;
    private final SQLRowValues target;
    /**
     * Per target row, the referent fields that must end up empty; each is also flagged on the
     * update row in addEmptyReferent.
     */
    private final SetMap<SQLRowValues, SQLField> emptyReferents;
    /**
     * Root of the update graph, on the target's table; it begins with no values and the script
     * fills it, so an untouched row counts as an empty update.
     */
    private final SQLRowValues updateRow;
    // immutable copy of updateRow
    private SQLRowValues updateVals;
    /**
     * Target row to update row for every row of the target graph that has one; the root target
     * always maps to updateRow until removeTargetRow is called.
     */
    private final Map<SQLRowValues, SQLRowValues> target2update;
    private final SetMap<SQLElement, RowLike> toArchive;
    private final SetMap<SQLTable, RowRef> toDelete;
    /**
     * Starts as a shared immutable empty list, so each method that adds to it first swaps in an
     * ArrayList.
     */
    private List<MissingID> missingIDs;
    /**
     * Computed on the first call to getConsideredTargets and kept afterwards.
     */
    private Set<SQLRowValues> consideredTargets;

    UpdateIndex(final SQLElement element, final SQLRowValues source, final SQLRowValues target) {
        super();
        this.elem = Objects.requireNonNull(element, () -> "Missing element for " + target);
        this.dir = Objects.requireNonNull(element.getDirectory(),
                () -> "Missing directory for " + element);
        this.target = Objects.requireNonNull(target, () -> "Missing target for " + element);
        element.check(source);
        element.check(target);
        // The source must already be frozen; the target and update graphs are the parts that
        // change.
        if (!source.isFrozen())
            throw new IllegalArgumentException("Source not frozen : " + source);
        this.emptyReferents = SetMap.decorate(new IdentityHashMap<SQLRowValues, Set<SQLField>>(4));
        this.target2source = new IdentityHashMap<>(8);
        this.target2source.put(target, source);
        this.updateRow = new SQLRowValues(target.getTable());
        this.target2update = new IdentityHashMap<>();
        this.target2update.put(target, getUpdateRow());
        this.toArchive = new SetMap<>();
        this.toDelete = new SetMap<>(4);
        this.missingIDs = Collections.emptyList();
    }

    private UpdateIndex(final Collection<UpdateIndex> indexes) {
        super();
        // null means no index seen yet, an empty Optional means the indexes disagree, and a
        // present value is the element shared by all of them so far.
        Optional<SQLElement> soleElem = null;
        SQLElementDirectory dir = null;
        int target2updateCount = 0;
        final List<UpdateIndex> nonEmpty = new ArrayList<>(indexes.size());
        for (final UpdateIndex idx : indexes) {
            if (dir == null) {
                dir = idx.getDirectory();
            } else {
                ExceptionUtils.requireSame(dir, idx.getDirectory(), "Directory mismatch");
            }
            if (soleElem == null) {
                soleElem = Optional.of(idx.getElement());
            } else if (soleElem.isPresent() && soleElem.get() != idx.getElement()) {
                soleElem = Optional.empty();
            }
            // Empty indexes still take part in the directory and element checks above but add
            // nothing; the assert allows at most their own root mapping.
            if (!idx.isEmpty()) {
                target2updateCount += idx.target2update.size();
                nonEmpty.add(idx);
            } else {
                assert idx.target2update.size() <= 1;
            }
        }
        this.dir = dir;
        this.elem = soleElem.orElse(null);
        this.target = null;
        // A merged index has no single root, so these four are null and isMerged() tests target
        // for that.
        this.emptyReferents = null;
        this.updateRow = null;
        this.target2source = null;

        this.target2update = new IdentityHashMap<>(target2updateCount);
        this.toArchive = new SetMap<>();
        this.toDelete = new SetMap<>(4);
        for (final UpdateIndex idx : nonEmpty) {
            this.target2update.putAll(idx.target2update);
            this.toArchive.merge(idx.toArchive);
            this.toDelete.merge(idx.toDelete);
        }
        assert this.target2update.size() == target2updateCount : "Duplicate targets";
        this.missingIDs = new ArrayList<>();
        // A missing ID whose owned row is a target of another merged index is resolved now by
        // putting that index's update row in the foreign field, so the link is stored with the
        // graph. For example, if index A waits on row X and index B maps X to update row U, A's FK
        // row gets U in that field and the entry is dropped; otherwise it stays for setMissingIDs.
        for (final UpdateIndex idx : nonEmpty) {
            for (final MissingID m : idx.missingIDs) {
                final SQLRowValues updateTarget = this.target2update.get(m.ownedVal);
                if (updateTarget != null) {
                    m.getFKRow().put(m.fkField, updateTarget);
                } else {
                    this.missingIDs.add(m);
                }
            }
        }
    }

    public final boolean isMerged() {
        return this.target == null;
    }

    public final SQLElementDirectory getDirectory() {
        return this.dir;
    }

    final SQLElement getNullableElement() {
        return this.elem;
    }

    public final SQLElement getElement() {
        return Objects.requireNonNull(this.getNullableElement());
    }

    /**
     * Empty means nothing to archive, nothing to delete and an update graph that is only a root
     * row carrying primary keys.
     */
    public final boolean isEmpty() {
        return this.toArchive.isEmpty() && this.toDelete.isEmpty() && isEmptyUpdate(this.getUpdateRow());
    }

    /**
     * A lone row with only its primary key, or with no fields at all, passes; one extra field or
     * one linked row makes it non-empty.
     */
    public static final boolean isEmptyUpdate(final SQLRowValues row) {
        return row.getGraphSize() == 1 && row.getTable().getPKsNames().containsAll(row.getFields());
    }

    final SQLRowValues getTarget() {
        return this.target;
    }

    /**
     * The copy is made on first use and then reused, so after changing updateRow, resetUpdateVals
     * must be called or stale values are returned.
     */
    public final SQLRowValues getUpdateVals() {
        if (this.updateVals == null)
            this.updateVals = this.updateRow.toImmutable();
        return this.updateVals;
    }

    final void resetUpdateVals() {
        this.updateVals = null;
    }

    final void addMissingID(final SQLRowValues joinRow, final String fkField, final SQLRowValues ownedVal) {
        assert !this.isMerged();
        // With no join row, the foreign key sits on this index's own update row.
        final MissingID mID = new MissingID(joinRow == null ? this.getUpdateRow() : joinRow, fkField, ownedVal);
        // Sets the field to null now so the field is present in the graph before the ID exists.
        mID.setFK(null);
        if (!this.hasMissingIDs())
            this.missingIDs = new ArrayList<>();
        this.missingIDs.add(mID);
    }

    public final boolean hasMissingIDs() {
        return !this.missingIDs.isEmpty();
    }

    /**
     * Meant to be called after the store: each owned row must have been inserted (asserted
     * ROW_ADDED), and its new ID goes into the waiting foreign key. The list is then cleared, so a
     * second call does nothing.
     */
    public final void setMissingIDs(final SQLRowValuesCluster.StoredRows storeRes) {
        for (final MissingID mID : this.missingIDs) {
            final SQLRowValues insertedVals = mID.ownedVal;
            assert storeRes.getRowResult(insertedVals).getStoreType() == SQLTableEvent.Mode.ROW_ADDED;
            mID.setFK(storeRes.getStoredRef(insertedVals).getRequiredRef());
        }
        this.missingIDs = Collections.emptyList();
    }

    final SQLRowValues getUpdateRow() {
        return this.updateRow;
    }

    final SQLRowValues getUpdateRow(final SQLRowValues v) {
        this.checkIsTargetRow(v);
        return this.target2update.get(v);
    }

    final Collection<SQLRowValues> getUpdateRows() {
        return this.target2update.values();
    }

    final Set<SQLRowValues> getUpdateTargets() {
        return this.target2update.keySet();
    }

    final Map<SQLRowValues, SQLRowValues> createUpdateToTarget() {
        final IdentityHashMap<SQLRowValues, SQLRowValues> res = CollectionUtils.invertMap(new IdentityHashMap<>(),
                this.target2update);
        assert res.size() == this.target2update.size() : "Duplicate rows";
        return res;
    }

    final void addToArchive(final SQLElement elem, final RowLike r) {
        this.toArchive.add(elem, r);
    }

    final SetMap<SQLElement, RowLike> getToArchive() {
        return this.toArchive;
    }

    final void addToDelete(final RowLike r) {
        this.toDelete.add(r.getTable(), r.getRequiredRef());
    }

    final SetMap<SQLTable, RowRef> getToDelete() {
        return this.toDelete;
    }

    /**
     * Links the child's update graph under field only when it has something to store; the child's
     * mappings are merged either way.
     */
    final void put(final String field, final UpdateIndex s) {
        if (!s.isEmpty()) {
            this.getUpdateRow().put(field, s.getUpdateRow());
        }
        this.add(s);
    }

    /**
     * Only indexes of private elements may be folded in this way.
     */
    final void add(final UpdateIndex s) {
        assert s.getElement().isPrivate();
        // add s only if s is not empty
        if (s.isEmpty()) {
            // An empty child was not linked by put, so its update row must sit outside this update
            // graph while its target sits inside this target graph.
            assert s.target2update.size() == 1 : "Empy script has update rows";
            checkIsTargetRow(s.getTarget());
            checkIsNotUpdateRow(s.getUpdateRow());
        } else {
            // A non-empty child's update row must already be in this update graph, so put has to
            // link it before calling add.
            checkGraphs(s.getTarget(), s.getUpdateRow());
            this.toArchive.merge(s.toArchive);
            this.toDelete.merge(s.toDelete);
            this.target2update.putAll(s.target2update);
        }
        // Source mappings, empty referents and missing IDs are kept even for an empty child, since
        // they describe the target graph rather than what is sent.
        this.target2source.putAll(s.target2source);
        this.emptyReferents.putAll(s.emptyReferents);
        if (!s.missingIDs.isEmpty()) {
            // the initial list is immutable
            if (!this.hasMissingIDs())
                this.missingIDs = new ArrayList<>();
            this.missingIDs.addAll(s.missingIDs);
        }
    }

    private void checkGraphs(final SQLRowValues target, final SQLRowValues update) {
        checkIsTargetRow(target);
        checkIsUpdateRow(update);
    }

    final void checkIsTargetRow(final SQLRowValues target) {
        if (target.getGraph() != this.getTarget().getGraph())
            throw new IllegalArgumentException("Target row not in the same graph : " + target);
    }

    final void checkIsUpdateRow(final SQLRowValues update) {
        if (update.getGraph() != this.getUpdateRow().getGraph())
            throw new IllegalArgumentException("Update row not in the same graph : " + update);
    }

    /**
     * Fails when the row is in this update graph, the opposite of checkIsUpdateRow.
     */
    final void checkIsNotUpdateRow(final SQLRowValues update) {
        if (update.getGraph() == this.getUpdateRow().getGraph())
            throw new IllegalArgumentException("Update row in the same graph : " + update);
    }

    final void checkIsSourceRow(final SQLRowValues r) {
        if (r.getGraph() != this.getSource().getGraph())
            throw new IllegalArgumentException("Source row not in the same graph : " + r);
    }

    /**
     * Adds an update row for an extra target row; both must be on the same table and in this
     * index's graphs, and a target may be mapped only once.
     */
    final void mapUpdateRow(final SQLRowValues target, final SQLRowValues update) {
        if (target == null)
            throw new NullPointerException();
        else if (target.getTable() != update.getTable())
            throw new IllegalArgumentException("Table mismatch");
        this.checkGraphs(target, update);
        final SQLRowValues prev = this.target2update.put(target, update);
        assert prev == null;
    }

    /**
     * Remove a previously mapped update row.
     * 
     * @param target the target row.
     * @return the removed row.
     * @throws IllegalArgumentException if <code>target</code> isn't part of <code>this</code>.
     * @throws NullPointerException if <code>target</code> is <code>null</code>.
     */
    final SQLRowValues removeTargetRow(final SQLRowValues target) {
        if (target == null)
            throw new NullPointerException();
        this.checkIsTargetRow(target);
        final SQLRowValues prev = this.target2update.remove(target);
        assert prev != null;
        return prev;
    }

    /**
     * Unlike mapUpdateRow, a second mapping for the same target throws instead of only asserting.
     */
    final void mapSourceRow(final SQLRowValues target, final SQLRowValues source) {
        if (target == null)
            throw new NullPointerException();
        else if (target.getTable() != source.getTable())
            throw new IllegalArgumentException("Table mismatch");
        this.checkIsTargetRow(target);
        this.checkIsSourceRow(source);
        final SQLRowValues prev = this.target2source.put(target, source);
        if (prev != null)
            throw new IllegalStateException("Already mapped : " + target + " -> " + prev);
    }

    final void addEmptyReferent(final SQLElementLink elemLink) {
        assert elemLink.isJoin();
        // A join link is assumed to have a one-field path, and that first field is the referent to
        // empty.
        this.addEmptyReferent(elemLink.getPath().getSingleField(0));
    }

    /**
     * Recorded under the root target, and also set on the update row so it is sent with the
     * update.
     */
    final void addEmptyReferent(final SQLField refField) {
        final boolean added = this.emptyReferents.add(this.getTarget(), refField);
        assert added : "Duplicate " + refField + " for " + this.getTarget();
        this.getUpdateRow().setEmptyReferents(refField);
    }

    final SetMap<SQLRowValues, SQLField> getEmptyReferents() {
        return this.emptyReferents;
    }

    /**
     * The source of the target row of this update.
     * 
     * @return the source row.
     * @see #getTarget()
     */
    public final SQLRowValues getSource() {
        return this.getSource(this.getTarget());
    }

    public final SQLRowValues getSource(final SQLRowValues targetRow) {
        this.checkIsTargetRow(targetRow);
        return this.target2source.get(targetRow);
    }

    final Map<SQLRowValues, SQLRowValues> getTarget2Source() {
        return this.target2source;
    }

    public Set<SQLRowValues> getConsideredTargets() {
        if (this.consideredTargets == null) {
            this.consideredTargets = this.createConsideredTargets();
        }
        return this.consideredTargets;
    }

    /**
     * With at most one update mapping the target rows are exactly the source keys, so a read-only
     * view is returned; otherwise the union of source and update keys is copied into an identity
     * set, and mappings added later are not seen in it.
     */
    private final Set<SQLRowValues> createConsideredTargets() {
        if (this.target2update.size() <= 1) {
            return Collections.unmodifiableSet(this.target2source.keySet());
        } else {
            final IdentitySet<SQLRowValues> res = new IdentityHashSet<>(this.target2source.keySet());
            res.addAll(this.target2update.keySet());
            return Collections.unmodifiableSet(res);
        }
    }

    private final String elemToString() {
        final String elem;
        if (this.getNullableElement() == null)
            elem = " for multiple elements";
        else
            elem = " for " + this.getNullableElement();
        return elem;
    }

    /**
     * A merged index has no update row, so it reports multiple rows instead of the graph.
     */
    public String print() {
        final String elem = this.elemToString();
        final String s;
        if (this.updateRow == null)
            s = " for multiple rows";
        else
            s = " using " + this.updateRow.printGraph();
        return this.getClass().getSimpleName() + elem + s + "\ntoArchive: " + this.toArchive + "\ntoDelete: "
                + this.toDelete;
    }

    @Override
    public String toString() {
        final String s;
        if (this.updateRow == null)
            s = " for " + this.target2update.size() + " row(s)";
        else
            s = " for " + this.updateRow.toStringAsRow();
        return this.getClass().getSimpleName() + this.elemToString() + s + ", toArchive: "
                + this.toArchive.allValues().size() + ", toDelete: " + this.toDelete.allValues().size();
    }

    /**
     * Create a script to update the database using this index.
     * 
     * @return an update script.
     * @see UpdateScript#create(UpdateIndex)
     */
    public final UpdateScript createScript() {
        return UpdateScript.create(this);
    }

    /**
     * Execute an update script for this index.
     * 
     * @return how the row(s) were updated.
     * @throws SQLException if an error occurs.
     * @see #createScript()
     */
    public final ScriptStoreResult exec() throws SQLException {
        return this.createScript().execSingle();
    }
}
