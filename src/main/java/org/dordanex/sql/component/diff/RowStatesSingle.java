/*
 * Holds the before, after and database states of one record for an element, along with nested
 * states for its composition items and for records attached through other links. Private states
 * are built in the constructor from matching items of the two UI records. Linked states are
 * registered afterwards while progress is at most CREATED, and the linked map becomes read-only
 * once CREATED is passed. Database data flows in through the setInDB overloads: the row becomes a
 * record stored in the slot for the stage, is pushed into each private state, and then feeds each
 * linked state along its link. getRowStates walks a RecordPath through these nested states.
 */
package org.dordanex.sql.component.diff;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.dordanex.record.IRecordRef;
import org.dordanex.record.Record;
import org.dordanex.record.path.RecordPath;
import org.dordanex.record.path.RecordStep;
import org.dordanex.record.spec.RecordSpec;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.element.record.RecordIOItemSQL;
import org.dordanex.sql.element.record.RecordIOSQL;
import org.dordanex.sql.element.record.RecordItemSQLPrivate;
import org.dordanex.sql.model.RowRef;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.graph.Link;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ExceptionUtils;

public final class RowStatesSingle extends RowStatesImpl<Record> {

    /**
     * Converts both rows with the element's RecordIO, without the spec check done by the Record
     * overload.
     */
    public static final RowStatesSingle create(final SQLElement elem, final SQLRowValues uiBefore,
            final SQLRowValues uiAfter) {
        final RecordIOSQL recordIO = elem.getRecordIO();
        final Record before = recordIO.rowToRecord(uiBefore);
        final Record after = recordIO.rowToRecord(uiAfter);
        return new RowStatesSingle(elem, before, after);
    }

    /**
     * Either side may be null; only the non-null sides are checked against the spec.
     */
    public static final RowStatesSingle create(final SQLElement elem, final Record uiBefore, final Record uiAfter) {
        final RecordSpec spec = elem.getRecordSpec();
        if (uiBefore != null)
            spec.check(uiBefore);
        if (uiAfter != null)
            spec.check(uiAfter);
        return new RowStatesSingle(elem, uiBefore, uiAfter);
    }

    /**
     * A before record must carry a key, while an after record may lack one.
     */
    protected RowStatesSingle(SQLElement elem, Record uiBefore, Record uiAfter) {
        super(elem, uiBefore, uiAfter);
        if (uiBefore != null) {
            // check it's not null
            uiBefore.getRequiredKey();
        }
        if (uiBefore != null && uiAfter != null) {
            checkSameRecord(uiBefore, uiAfter, false);
            // Items found only in uiAfter are dropped from it. The two sets can then differ only
            // when uiBefore has an item that uiAfter lacks, and that case fails the equality
            // check.
            uiAfter.getItems().keySet().retainAll(uiBefore.getItems().keySet());
            ExceptionUtils.requireEquals(uiBefore.getItems().keySet(), uiAfter.getItems().keySet(), "Set of items mismatch");
        }

        final Set<SQLElementLink> privateLinks = elem.getOwnedLinks().getByType(SQLElementLink.LinkType.COMPOSITION);
        // Without both sides, or without composition links, there is nothing to pair, so privates
        // stays empty.
        if (privateLinks.isEmpty() || uiBefore == null || uiAfter == null) {
            this.privates = Collections.emptyMap();
        } else {
            final RecordIOSQL recordIO = elem.getRecordIO();
            final Map<RecordItemSQLPrivate, RowStates> mutableMap = CollectionUtils.newHashMap(privateLinks.size());
            for (final SQLElementLink link : privateLinks) {
                final RecordItemSQLPrivate item = (RecordItemSQLPrivate) recordIO.getItem(link);
                final String name = item.getName();
                // The key-set equality checked above makes this hold; items absent from both
                // records are skipped.
                assert uiBefore.contains(name) == uiAfter.contains(name);
                if (uiBefore.contains(name)) {
                    // safe is true because the item-set check already guarantees the item is in
                    // both records.
                    mutableMap.put(item, createPrivateState(uiBefore, uiAfter, link, name, true));
                }
            }
            this.privates = Collections.unmodifiableMap(mutableMap);
        }

        // Stays mutable so addLinked can fill it until progress passes CREATED.
        this.linked = new HashMap<>();
    }

    /**
     * Null until the BEFORE_TRANSACTION stage is stored; after that, an empty Optional marks that
     * no database record was given.
     */
    private Optional<Record> inDBNotLocked;

    private Map<RecordItemSQLPrivate, RowStates> privates;
    private Map<RecordStep, RowStates> linked;

    /**
     * Join links hold a list of records on each side and get a RowStatesList; other links hold a
     * single record and get a RowStatesSingle. With safe false, getRequiredItem fails if either
     * record lacks the item.
     */
    private RowStates createPrivateState(Record uiBefore, Record uiAfter, final SQLElementLink link,
            final String name, final boolean safe) {
        RowStates diff;
        if (!safe) {
            uiBefore.getRequiredItem(name);
            uiAfter.getRequiredItem(name);
        }
        if (link.isJoin()) {
            diff = new RowStatesList(link.getOwned(), uiBefore.getAsList(name, Record.class),
                    uiAfter.getAsList(name, Record.class));
        } else {
            diff = new RowStatesSingle(link.getOwned(), (Record) uiBefore.getItem(name), (Record) uiAfter.getItem(name));
        }
        return diff;
    }

    /**
     * Rebuilds the nested states of one item already present in privates from the current UI
     * records and replaces the map with a new read-only copy; the item's link must be owned by
     * this element.
     */
    public final void refresh(RecordItemSQLPrivate item) {
        final SQLElementLink link = item.getLink();
        ExceptionUtils.requireSame(this.getElement(), link.getOwner(), "Element mismatch");
        if (!this.privates.containsKey(item)) {
            throw new IllegalStateException(item + " wasn't present in " + this);
        }
        final Map<RecordItemSQLPrivate, RowStates> mutableMap = new HashMap<>(privates);
        mutableMap.put(item, createPrivateState(this.getUIBefore(), this.getUIAfter(), link, item.getName(), false));
        this.privates = Collections.unmodifiableMap(mutableMap);
    }

    public final RowRef getUIBeforeRowRef() {
        return this.getElement().getRecordIO().createRowRef(this.getUIBefore());
    }

    @Override
    protected void progressChanged(RowStates.Progress oldVal, RowStates.Progress newVal) {
        super.progressChanged(oldVal, newVal);
        // When progress moves past CREATED, the map is wrapped read-only, in line with checkLink
        // refusing additions after that stage.
        if (RowStates.Progress.CREATED.passed(oldVal, newVal)) {
            this.linked = Collections.unmodifiableMap(this.linked);
        }
    }

    public final Map<RecordItemSQLPrivate, RowStates> getPrivates() {
        return this.privates;
    }

    public final Map<RecordStep, RowStates> getLinked() {
        // Linked states are only exposed from BEFORE_TRANSACTION onward.
        if (this.getProgress().compareTo(RowStates.Progress.BEFORE_TRANSACTION) < 0) {
            throw new IllegalStateException("Too early : " + this.getProgress());
        }
        return this.linked;
    }

    /**
     * The lookup ignores any list index. A referent step missing from linked gives null; any other
     * step falls back to the private state of the item with that name, which may also be null.
     */
    private final RowStates getRowDiffNoIndex(final RecordStep step) {
        RowStates res = this.linked.get(step.withoutIndex());
        if (res == null && step.isReferent())
            return null;
        else if (res == null)
            return this.getPrivates().get(this.getElement().getRecordIO().getItems().get(step.getItemName()));
        else
            return res;
    }

    final RowStates getRowDiff(final RecordStep step) {
        // Only unindexed steps are accepted here, -1 meaning no index.
        if (step.getItemIndex() != -1) {
            throw new IllegalArgumentException();
        }
        return this.getRowDiff(step, false);
    }

    final RowStates getRowDiff(final RecordStep step, final boolean indexInBefore) {
        final RowStates rowDiffNoIndex = this.getRowDiffNoIndex(step);
        // An index selects one record within a list state. For example, index 2 with indexInBefore
        // true returns the modified entry for element 2 of the before list, or null if that record
        // has no counterpart.
        if (rowDiffNoIndex != null && step.getItemIndex() >= 0) {
            return ((RowStatesList) rowDiffNoIndex).getRowStates(step.getItemIndex(), indexInBefore);
        }
        return rowDiffNoIndex;
    }

    public final RowStates getRowStates(final RecordPath path) {
        return this.getRowStates(path, false);
    }

    /**
     * Recursive walk: an empty path resolves to this. Otherwise the first step's state is found,
     * and for longer paths that single-record state resolves the rest. For a two-step path a then
     * b, a is resolved here and b from a's state; a null at any step yields null.
     */
    public final RowStates getRowStates(final RecordPath path, final boolean indexInBefore) {
        final int length = path.length();
        if (length == 0)
            return this;

        // first, get diff associated with the first step
        final RowStates next = this.getRowDiff(path.getSteps().get(0), indexInBefore);
        if (length == 1)
            return next;
        // else inductive case
        if (next == null)
            return null;

        return ((RowStatesSingle) next).getRowStates(path.subPath(1, length), indexInBefore);
    }

    // *** linked

    public final RowStatesList addLinkedList(final SQLElementLink link, final SQLRowValues before,
            final SQLRowValues after) {
        // This element must be the owned side. The owner's rows are read along the path to the
        // child from both rows and registered as a referent state.
        this.checkLink(link);
        ExceptionUtils.requireSame(this.getElement(), link.getOwned(), "Element mismatch");
        final RowStatesList diff = RowStatesList.createFromRows(link.getOwner(),
                before.getDistantRows(link.getPathToChild(), true), after.getDistantRows(link.getPathToChild(), true));
        this.addLinked(link, Link.Direction.REFERENT, diff);
        return diff;
    }

    public final void addLinked(final SQLElementLink link, final RowStates diff) {
        this.checkLink(link);
        // With owner equal to owned, the direction test below could not tell the two sides apart.
        if (link.getOwned() == link.getOwner()) {
            throw new IllegalArgumentException("Link not supported : " + link);
        }

        final SQLElement diffElem;
        final Link.Direction dir;
        // If this element owns the link, diff must be of the owned element and is reached by a
        // foreign step. If this element is the owned one, diff is of the owner and reached by a
        // referent step.
        if (link.getOwner() == this.getElement()) {
            diffElem = link.getOwned();
            dir = Link.Direction.FOREIGN;
        } else if (link.getOwned() == this.getElement()) {
            diffElem = link.getOwner();
            dir = Link.Direction.REFERENT;
        } else {
            throw new IllegalArgumentException("Link doesn't contain " + this.getElement() + " : " + link);
        }

        ExceptionUtils.requireSame(diffElem, diff.getElement(), "Element mismatch");
        this.addLinked(link, dir, diff);
    }

    private void checkLink(final SQLElementLink link) {
        // Composition links are handled as privates in the constructor, and links can be added
        // only up to CREATED.
        if (link.getLinkType() == SQLElementLink.LinkType.COMPOSITION) {
            throw new IllegalArgumentException("Link is private : " + link);
        }
        if (this.getProgress().compareTo(RowStates.Progress.CREATED) > 0) {
            throw new IllegalStateException("Too late : " + this.getProgress());
        }
    }

    private final void addLinked(final SQLElementLink link, final Link.Direction dir, final RowStates diff) {
        final RecordStep step;
        if (dir == Link.Direction.FOREIGN) {
            assert this.getElement() == link.getOwner();
            step = RecordStep.create(link.getOwner().getRecordIO().getItem(link).getName());

            // move before in linked
            final String itemName = step.getItemName();
            final boolean inBefore = this.getUIBefore() != null && this.getUIBefore().contains(itemName);
            final boolean inAfter = this.getUIAfter() != null && this.getUIAfter().contains(itemName);
            // The foreign item in each UI record must reference the same record as the matching
            // side of diff, which must be a RowStatesSingle. The item is then removed from the UI
            // records, since the linked state now tracks that side.
            if (inBefore)
                checkSameRecord(((IRecordRef) this.getUIBefore().getItem(itemName)).getKey(),
                        ((RowStatesSingle) diff).getUIBefore().getKey());
            if (inAfter)
                checkSameRecord(((IRecordRef) this.getUIAfter().getItem(itemName)).getKey(),
                        ((RowStatesSingle) diff).getUIAfter().getKey());
            if (inBefore)
                this.getUIBefore().getItems().remove(itemName);
            if (inAfter)
                this.getUIAfter().getItems().remove(itemName);
        } else {
            final RecordIOSQL refRecordIO = link.getOwner().getRecordIO();
            // A referent step carries the owner's spec name and item name, because the item
            // belongs to the owner's records.
            step = RecordStep.createReferent(refRecordIO.getSpec().getName(), refRecordIO.getItem(link).getName());
        }
        final RowStates old = this.linked.get(step);
        // Each step can be registered only once.
        if (old != null) {
            throw new IllegalStateException("Link was already added " + step + " : " + old);
        }
        this.linked.put(step, diff);
    }

    public final RecordIOItemSQL getLinkedRecordItemSQL(final RecordStep step) {
        if (!this.linked.containsKey(step)) {
            throw new IllegalArgumentException("Unknown step : " + step);
        }
        if (step.isReferent()) {
            // A referent step names an item of another element, found by spec name among the
            // elements in the same database root as this element's table.
            final SQLElement refElem = this.getElement().getDirectory().getElementForCode(step.getSpecName(),
                    SQLElementDirectory.createRootPredicate(this.getElement().getTable().getDBRoot()));
            return (RecordIOItemSQL) refElem.getRecordIO().getItems().get(step.getItemName());
        } else
            return (RecordIOItemSQL) this.getElement().getRecordIO().getItems().get(step.getItemName());
    }

    // *** stored

    public final void setInDB(SQLRowValues row, final RowStates.Progress postMethod) {
        // Propagates to linked states by default.
        this.setInDB(row, true, postMethod);
    }

    public final void setInDB(SQLRowValues row, final boolean linked, final RowStates.Progress postMethod) {
        this.checkExpectedProgress(postMethod);
        this.setInDBAndLinked(row, postMethod, linked);
    }

    final void setInDBAndLinked(SQLRowValues row, final RowStates.Progress progress) {
        this.setInDBAndLinked(row, progress, true);
    }

    final void setInDBAndLinked(SQLRowValues row, final RowStates.Progress progress, final boolean linked) {
        // The record is stored first because setInDBRecord advances progress, and getLinked throws
        // before BEFORE_TRANSACTION, so the loop below would fail at the first stage otherwise.
        this.setInDBRecord(this.getElement().getRecordIO().rowToRecord(row), progress);

        if (linked) {
            for (final Map.Entry<RecordStep, RowStates> e : this.getLinked().entrySet()) {
                final RecordStep step = e.getKey();
                final SQLElementLink link = this.getLinkedRecordItemSQL(step).getLink();
                // A foreign step means this element owns the link, so fromOwner is true. A
                // referent step passes false, which makes list states reverse the path.
                e.getValue().setInDB(row, link, !step.isReferent(), progress);
            }
        }
    }

    @Override
    void setInDB(final SQLRowValues row, final SQLElementLink link, final boolean fromOwner,
            final RowStates.Progress progress) {
        assert !link.isJoin();
        // From the owned side many rows may reference this record, so only the owner side is
        // accepted. The row followed is the non-empty foreign row in the link's single field, or
        // null when row is null.
        if (!fromOwner)
            throw new IllegalArgumentException("Could have multiple rows");
        this.setInDBAndLinked(row == null ? null : (SQLRowValues) row.getNonEmptyForeign(link.getSingleField().getName()),
                progress);
    }

    final void setInDBRecord(final Record record, final RowStates.Progress progress) {
        // Same stage dispatch as the list variant: stages other than the three data stages throw.
        if (progress == RowStates.Progress.BEFORE_TRANSACTION) {
            this.inDBNotLocked = Optional.ofNullable(record);
        } else if (progress == RowStates.Progress.BEFORE) {
            this.inDBLocked = record;
        } else if (progress == RowStates.Progress.AFTER) {
            this.stored = record;
        } else {
            throw new IllegalStateException("Already at " + this.getProgress());
        }
        this.setProgress(progress);
        // Each private state receives the whole parent record and extracts its own item; a null
        // record passes null down to every private state.
        for (final Map.Entry<RecordItemSQLPrivate, RowStates> e : this.getPrivates().entrySet()) {
            e.getValue().setInDB(record, e.getKey(), progress);
        }
    }

    @Override
    void setInDB(Record record, RecordItemSQLPrivate link, RowStates.Progress progress) {
        // record can be null if this method was called while setting a
        // private itself
        // but doesn't matter since we'll setInDBRecord(null) anyway
        this.setInDBRecord(record == null ? null : (Record) record.getRequiredItem(link.getName()), progress);
    }

    @Override
    public final Record getInDBUnlocked() {
        // A record absent from the database is returned as null rather than as an Optional.
        return this.getInDBUnlocked(this.inDBNotLocked).orElse(null);
    }

    @Override
    public String toString() {
        return super.toString() + " " + this.getUIBefore();
    }
}
