/*
 * Walks a RowStates tree that is still at the before stage and compares each row's UI "before" and
 * "after" records with the latest database record. Each conflict found is stored as a DBChange
 * under a RecordPath that leads from the root element to the row or item concerned. The single-row
 * and list handlers recurse into each other through the dispatcher, and each level appends a name,
 * step or index to the paths it passes down. The before-index paths are kept in step with the
 * after-index paths only when that map is enabled; otherwise null is passed down. The static entry
 * points build one instance, fill it once and return a read-only view.
 */
package org.dordanex.sql.component.dbChange;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import org.dordanex.record.Record;
import org.dordanex.record.RecordKey;
import org.dordanex.record.path.RecordPath;
import org.dordanex.record.path.RecordStep;
import org.dordanex.sql.component.dbChange.DBChange.Type;
import org.dordanex.sql.component.diff.RowStates;
import org.dordanex.sql.component.diff.RowStates.Progress;
import org.dordanex.sql.component.diff.RowStatesList;
import org.dordanex.sql.component.diff.RowStatesSingle;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.record.RecordIOItemSQL;
import org.dordanex.sql.element.record.RecordIOSQL;
import org.dordanex.sql.element.record.RecordPathSQL;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.utils.CollectionMap2Itf;
import org.dordanex.utils.CollectionUtils;

public final class DBChanges {
    /**
     * The before-index map is enabled only if USE_BEFORE_INDEX is set, which it is not, so only
     * the after-index map is filled and returned. An empty path key stands for the root row
     * itself.
     */
    public static final Map<RecordPath, DBChange> create(RowStates diff) {
        DBChanges res = new DBChanges(diff.getElement(), RowStates.USE_BEFORE_INDEX);
        res.addDBChangeItems(diff);
        return Collections.unmodifiableMap(res.getChangesByAfterIndex());
    }

    public static final Map<RecordPathSQL, DBChange> createBySQLPath(RowStates diff) {
        final RecordIOSQL startIO = diff.getElement().getRecordIO();
        final Map<RecordPath, DBChange> created = create(diff);
        // The LinkedHashMap keeps the order in which the changes were found while each path is
        // resolved against the root element's RecordIO.
        final Map<RecordPathSQL, DBChange> res = CollectionUtils.newLinkedHashMap(created.size());
        for (Map.Entry<RecordPath, DBChange> e : created.entrySet()) {
            res.put(startIO.createPathSQL(e.getKey()), e.getValue());
        }
        return Collections.unmodifiableMap(res);
    }

    private final SQLElement rootElem;
    // changesByBeforeIndex is null unless asked for
    private final Map<RecordPath, DBChange> changesByBeforeIndex, changesByAfterIndex;

    DBChanges(SQLElement rootElem, boolean alsoBeforeIndex) {
        this.rootElem = rootElem;
        this.changesByBeforeIndex = alsoBeforeIndex ? new LinkedHashMap<>() : null;
        this.changesByAfterIndex = new LinkedHashMap<>();
    }

    public final SQLElement getRootElement() {
        return this.rootElem;
    }

    private final void add(RecordPath beforeIndexPath, RecordPath afterIndexPath, DBChange c) {
        // A null before path means the before-index map does not exist, so the change goes only to
        // the after-index map.
        if (beforeIndexPath != null)
            add(this.changesByBeforeIndex, beforeIndexPath, c);
        add(this.changesByAfterIndex, afterIndexPath, c);
    }

    private final void add(Map<RecordPath, DBChange> map, RecordPath p, DBChange c) {
        Objects.requireNonNull(p, "Missing path");
        Objects.requireNonNull(c, "Missing change");
        // put runs before the duplicate check, so when the exception is thrown the map already
        // holds the new change in place of the previous one.
        DBChange prev = map.put(p, c);
        if (prev != null)
            throw new IllegalStateException("Already added : " + p);
    }

    final Map<RecordPath, DBChange> getChangesByBeforeIndex() {
        return this.changesByBeforeIndex;
    }

    final Map<RecordPath, DBChange> getChangesByAfterIndex() {
        return this.changesByAfterIndex;
    }

    final void addDBChangeItems(RowStates diff) {
        // Starting with a null before path, rather than an empty one, turns off before-index
        // tracking for the whole recursion.
        this.addDBChangeItems(diff, this.changesByBeforeIndex == null ? null : RecordPath.empty(), RecordPath.empty());
    }

    private final void addDBChangeItems(RowStates diff, RecordPath beforeIndexPath, RecordPath afterIndexPath) {
        // Only BEFORE_TRANSACTION and BEFORE are accepted. At BEFORE, getLatestInDB returns the
        // locked values, and at BEFORE_TRANSACTION it returns the unlocked ones.
        if (diff.getProgress() != Progress.BEFORE_TRANSACTION && diff.getProgress() != Progress.BEFORE)
            throw new IllegalStateException(
                    "Passed instance is not at 'before' (either too early or too late) : " + diff.getProgress());
        // The after path must lead from the root to this diff's element, and a non-null before
        // path must have the same length.
        assert diff.getElement() == getRootElement().getRecordIO().createPathSQL(afterIndexPath).getEnd().getElement();
        assert beforeIndexPath == null || beforeIndexPath.length() == afterIndexPath.length();
        try {
            // Any diff that is not a RowStatesSingle is cast to RowStatesList, so another subclass
            // would fail with ClassCastException and be wrapped below.
            if (diff instanceof RowStatesSingle)
                this.addDBChangeItems((RowStatesSingle) diff, beforeIndexPath, afterIndexPath);
            else
                this.addDBChangeItems((RowStatesList) diff, beforeIndexPath, afterIndexPath);
        } catch (Exception e) {
            // Every failure in the subtree is rewrapped at each level with that level's after
            // path, so the outermost message names the root path.
            throw new IllegalStateException("Couldn't find changes at " + afterIndexPath + " for " + diff, e);
        }
    }

    private void addDBChangeItems(RowStatesSingle diff, RecordPath beforeIndexPath, RecordPath afterIndexPath) {
        final SQLElement elem = diff.getElement();
        final RecordIOSQL recordIO = elem.getRecordIO();
        final Record beforeRecord = diff.getUIBefore();
        final Record afterRecord = diff.getUIAfter();
        final Record latestInDB = diff.getLatestInDB();

        if (beforeRecord != null) { // Modifying
            if (afterRecord != null) { // Modifying existing record
                // The row existed when editing began and is still being edited, but the database
                // no longer has it.
                if (latestInDB == null) {
                    this.add(beforeIndexPath, afterIndexPath, new DBChange(diff, Type.RECORD_WAS_DELETED));
                } else if (latestInDB.getRequiredKey().equals(afterRecord.getKey())) {
                    // Not deleted
                    final SQLTable t = elem.getTable();
                    // Only items present in the after record are compared.
                    for (RecordIOItemSQL recordItem : recordIO.getItems().values()) {
                        final String name = recordItem.getName();
                        if (afterRecord.contains(name)) {
                            final RecordPath newBeforeIndexPath = beforeIndexPath == null ? null
                                    : beforeIndexPath.appendStep(name);
                            final RecordPath newAfterIndexPath = afterIndexPath.appendStep(name);
                            // A private item has its own diff, which is checked recursively in
                            // place of a plain value comparison.
                            final RowStates privateDiff = diff.getPrivates().get(recordItem);
                            if (privateDiff != null) {
                                this.addDBChangeItems(privateDiff, newBeforeIndexPath, newAfterIndexPath);
                                continue;
                            }
                            // Items whose single field is not a content field are skipped.
                            if (!isContent(t, recordItem))
                                continue;
                            final Object afterItem = afterRecord.getItem(name);
                            final Object beforeItem = beforeRecord.getRequiredItem(name);
                            final Object inDBItem = latestInDB.getRequiredItem(name);
                            // For example, if before is 5 and the DB now holds 7, an after value
                            // of 7 raises nothing, while an after value of 6 raises ITEM_CHANGED.
                            // If before equals the DB value, nothing is raised whatever the after
                            // value.
                            if (!Objects.equals(beforeItem, inDBItem)) {
                                // The DB value changed while editing
                                // But not if the modification is the same
                                if (!Objects.equals(afterItem, inDBItem)) {
                                    this.add(newBeforeIndexPath, newAfterIndexPath,
                                            new DBChange(diff, Type.ITEM_CHANGED));
                                }
                            }
                        }
                    }
                } else {
                    // A key mismatch on the root row (an empty path) is an error; at a nested path
                    // it is reported as RECORD_WAS_REPLACED.
                    if (afterIndexPath.length() == 0) {
                        // The main row must keep its ID
                        throw new IllegalStateException("A main row has changed ID : " + diff);
                    }
                    // The row in the DB has another ID than the edited one
                    this.add(beforeIndexPath, afterIndexPath, new DBChange(diff, Type.RECORD_WAS_REPLACED));
                }
            } else {
                // Deleted in the UI
                if (latestInDB != null && this.changedInDB(beforeRecord, latestInDB)) {
                    // A row deleted in the UI is reported only if the DB row still exists and no
                    // longer holds all the UI values. If the DB row is already gone, nothing is
                    // reported.
                    this.add(beforeIndexPath, afterIndexPath, new DBChange(diff, Type.RECORD_TO_DELETE_WAS_CHANGED));
                }
            }
        } else {
            assert beforeRecord == null;
            if (afterRecord != null) { // Creating
                // The DB already holds a row for a record that the UI is creating, and its values
                // differ from what would be created.
                if (latestInDB != null && this.changedInDB(afterRecord, latestInDB)) {
                    assert afterRecord.getKey() == null;
                    this.add(beforeIndexPath, afterIndexPath,
                            new DBChange(diff, Type.RECORD_TO_CREATE_ALREADY_CREATED));
                }
            } else { // Not created
                // Neither the UI before nor the UI after has the row, yet the DB has one.
                if (latestInDB != null) {
                    this.add(beforeIndexPath, afterIndexPath, new DBChange(diff, Type.RECORD_WAS_CREATED));
                }
            }
        }

        // Linked diffs are visited whichever branch was taken above, with the same step appended
        // to both paths.
        for (Map.Entry<RecordStep, RowStates> e : diff.getLinked().entrySet()) {
            final RecordStep step = e.getKey();
            final RowStates linkedDiff = e.getValue();
            this.addDBChangeItems(linkedDiff, beforeIndexPath == null ? null : beforeIndexPath.append(step),
                    afterIndexPath.append(step));
        }
    }

    private boolean changedInDB(Record uiRecord, Record latestInDB) {
        // This is true unless the DB record contains everything in the UI record.
        return !latestInDB.containsAll(uiRecord);
    }

    private void addDBChangeItems(RowStatesList diff, RecordPath beforeIndexPath, RecordPath afterIndexPath) {
        final Map<RecordKey, Record> beforeIndex = Record.index(diff.getUIBefore());
        // The after list is indexed non-uniquely, so several after records sharing a key, such as
        // null, do not make the indexing fail.
        final CollectionMap2Itf.ListMapItf<RecordKey, Record> afterIndex = CollectionUtils.indexNonUnique(diff.getUIAfter(),
                Record::getKey);
        final Map<RecordKey, Record> dbIndex = Record.index(diff.getLatestInDB());
        assert !dbIndex.containsKey(null);

        // A change is flagged only when the DB key set matches neither UI list. For example, with
        // before {1,2}, after {1}, and DB {1,2,4}, RECORD_LIST_CHANGED is raised. With DB {1}, it
        // is not.
        if (!(beforeIndex.keySet().equals(dbIndex.keySet()) || afterIndex.keySet().equals(dbIndex.keySet()))) {
            // Some rows were added or removed in the DB
            this.add(beforeIndexPath, afterIndexPath, new DBChange(diff, Type.RECORD_LIST_CHANGED));
        }

        // A removed row has no position in the after list, so its position in the before list is
        // used for both paths.
        int index = 0;
        for (Record before : diff.getUIBefore()) {
            final RecordKey beforeKey = before.getRequiredKey();
            // A before row that has no entry in getModified is treated as removed in the UI.
            final boolean wasRemovedFromUI = !diff.getModified().containsKey(beforeKey);
            if (wasRemovedFromUI && dbIndex.containsKey(beforeKey) && changedInDB(before, dbIndex.get(beforeKey))) {
                final RecordPath newBeforeIndexPath = beforeIndexPath == null ? null
                        : beforeIndexPath.appendIndex(index);
                final RecordPath newAfterIndexPath = afterIndexPath.appendIndex(index);
                this.add(newBeforeIndexPath, newAfterIndexPath,
                        new DBChange(diff, Type.RECORD_TO_DELETE_WAS_CHANGED));
            }
            index++;
        }
        for (Map.Entry<RecordKey, RowStatesSingle> e : diff.getModified().entrySet()) {
            final RecordKey key = e.getKey();
            final RowStatesSingle modifiedDiff = e.getValue();
            // Modified rows that are missing from the DB are not visited here. Their absence
            // already shows in the key-set comparison above.
            if (modifiedDiff.getLatestInDB() != null) {
                final RecordPath newBeforeIndexPath = beforeIndexPath == null ? null
                        : beforeIndexPath.appendIndex(getIndex(diff.getUIBefore(), key));
                // Each path uses the row's position in its own list, so before and after indices
                // can differ.
                final RecordPath newAfterIndexPath = afterIndexPath.appendIndex(getIndex(diff.getUIAfter(), key));
                this.addDBChangeItems(modifiedDiff, newBeforeIndexPath, newAfterIndexPath);
            }
        }
    }

    private static int getIndex(List<Record> uiRecords, RecordKey key) {
        // This is a linear scan that returns the first match. key is never null here, so a null
        // key on a record simply does not match.
        ListIterator<Record> iter = uiRecords.listIterator();
        while (true) {
            if (!iter.hasNext())
                throw new IllegalStateException("Not found " + key);
            final RecordKey rk = iter.next().getKey();
            if (key.equals(rk)) {
                // After next(), previousIndex() is the position of the record just returned.
                return iter.previousIndex();
            }
        }
    }

    public static final boolean isContent(SQLTable t, RecordIOItemSQL recordItem) {
        final SQLField singleField = recordItem.getSingleField();
        // Items not mapped to a single field are always treated as content.
        if (singleField == null)
            return true;
        else
            return t.getFields(SQLTable.VirtualFields.CONTENT).contains(singleField);
    }

}
