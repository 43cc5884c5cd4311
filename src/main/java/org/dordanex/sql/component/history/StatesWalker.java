/*
 * Turns a RowStates tree, which pairs the rows in the database with the rows being stored, into
 * history data fed to HistoryEntryBuilders. There are two modes. With a single builder, the walker
 * records the item-level changes of one row and of its private list rows into that builder.
 * Without one, it only follows linked rows: it gets a builder per row from the helper and keeps a
 * deque of the builders of the rows on the current path. It then links every enclosing builder to
 * each changed linked row. walk(RowStatesSingle) is the entry point, and walkList matches list
 * elements by key.
 */
package org.dordanex.sql.component.history;

import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.dordanex.record.IRecordRef;
import org.dordanex.record.Record;
import org.dordanex.record.RecordKey;
import org.dordanex.record.path.RecordPath;
import org.dordanex.record.path.RecordStep;
import org.dordanex.sql.component.dbChange.DBChanges;
import org.dordanex.sql.component.diff.RowStates;
import org.dordanex.sql.component.diff.RowStatesList;
import org.dordanex.sql.component.diff.RowStatesSingle;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.element.record.RecordIOItemSQL;
import org.dordanex.sql.element.record.RecordIOSQL;
import org.dordanex.sql.element.script.UpdateScript;
import org.dordanex.sql.model.RowRef;
import org.dordanex.sql.model.SQLTable;

final class StatesWalker {
    /**
     * A null record reference gives a null row reference, so a link that was empty before or after
     * can be described.
     */
    private static final RowRef createNullableRef(final RecordIOSQL recordIO, final IRecordRef recordRef) {
        return recordRef == null ? null : recordIO.createRowRef(recordRef);
    }

    /**
     * Unchecked cast: when non-null, recordRefs must be a List whose elements are IRecordRef.
     */
    private static final List<RowRef> createNullableRefList(final RecordIOSQL recordIO, final Object recordRefs) {
        return recordRefs == null ? null
                : ((List<? extends IRecordRef>) recordRefs).stream().map(r -> recordIO.createRowRef(r)).collect(Collectors.toList());
    }

    /**
     * Indexes every single state in the tree by its row reference. When the traversal supplies no
     * key, one is taken from the before UI record. This happens only if both the before record and
     * an after record with a key exist; otherwise the state is left out. A reference met twice
     * keeps the last state.
     */
    static Map<RowRef, RowStatesSingle> collect(final RowStates rowStates) {
        final Map<RowRef, RowStatesSingle> res = new HashMap<>();
        RowStates.collectSingleStates(rowStates, (s, knownKey) -> {
            final RecordKey key;
            if (knownKey == null) {
                final boolean hasBeforeKey = s.getUIBefore() != null;
                final Record after = s.getUIAfter();
                // without a key in the after record the row isn't registered
                final boolean hasAfterKey = after != null && after.getKey() != null;
                key = hasBeforeKey && hasAfterKey ? s.getUIBefore().getRequiredKey() : null;
            } else {
                key = knownKey;
            }
            if (key != null) {
                res.put(s.getElement().getRecordIO().createRowRef(key), s);
            }
        });
        return res;
    }

    private final TransactionEntriesBuilder helper;
    /**
     * Null selects the multi-builder mode, in which builders come from the helper row by row.
     */
    private final HistoryEntryBuilder builder;

    /**
     * Create a new history walker
     *
     * @param helper the base helper
     * @param builder overall builder, <code>null</code> if there are several.
     */
    StatesWalker(final TransactionEntriesBuilder helper, HistoryEntryBuilder builder) {
        this.helper = Objects.requireNonNull(helper);
        this.builder = builder;
    }

    public final TransactionEntriesBuilder getHelper() {
        return this.helper;
    }

    public final boolean fillOneBuilder() {
        return this.builder != null;
    }

    /**
     * In single mode the deque is null and is never read. Otherwise the last builder is the one of
     * the innermost row being walked.
     */
    private final HistoryEntryBuilder getCurrentBuilder(Deque<HistoryEntryBuilder> builders) {
        return this.fillOneBuilder() ? this.builder : builders.getLast();
    }

    final void walk(RowStatesSingle diff) {
        if (diff.getProgress() != RowStates.Progress.AFTER)
            throw new IllegalStateException("Only at " + diff.getProgress());
        // The deque starts empty; in multi mode the root row pushes its own builder in the private
        // walk.
        this.walk(diff, RecordPath.empty(), this.fillOneBuilder() ? null : new LinkedList<>(), null);
    }

    /**
     * Returns the builder pushed for a single row in multi mode so the caller can link to it. It
     * returns null for lists, in single mode, and for rows without a builder. The pop after
     * walkSingle keeps the deque equal to the builders of the rows on the current path.
     */
    private final HistoryEntryBuilder walk(RowStates diff, RecordPath path, Deque<HistoryEntryBuilder> builders, RecordIOItemSQL lastItem) {
        if (diff instanceof RowStatesSingle) {
            final HistoryEntryBuilder newBuilder;
            if (this.fillOneBuilder()) {
                newBuilder = null;
            } else {
                // rows without a builder aren't walked
                newBuilder = this.getHelper().getBuilder(((RowStatesSingle) diff).getInDBLocked());
                // Returning before the push means neither this row nor anything below it is
                // walked.
                if (newBuilder == null) {
                    return null;
                }
                builders.add(newBuilder);
            }
            this.walkSingle((RowStatesSingle) diff, path, builders, lastItem);
            if (newBuilder != null) {
                builders.removeLast();
            }
            return newBuilder;
        } else {
            this.walkList((RowStatesList) diff, path, builders, lastItem);
            return null;
        }
    }

    /**
     * Records the changes of one row into the current builder. A row missing on one side becomes a
     * single INSERTION or ARCHIVAL item. Its changed row is the before record when the operation
     * removes a row, and the after record otherwise. A row present on both sides is compared item
     * by item.
     */
    private final void addItemsSingle(final RowStatesSingle diff, final RecordPath path, Deque<HistoryEntryBuilder> builders, RecordIOItemSQL lastItem) {
        final SQLElement elem = diff.getElement();
        final RecordIOSQL recordIO = elem.getRecordIO();

        final Record beforeRecord = diff.getInDB();
        final Record afterRecord = diff.getStored();

        final HistoryEntryBuilder builder = this.getCurrentBuilder(builders);

        if (beforeRecord == null && afterRecord == null) {
            throw new IllegalStateException("Both null for " + diff);
        } else if (beforeRecord == null || afterRecord == null) {
            // the record was inserted or archived : handle it as a whole
            final HistoryEntryItemBuilder rowBuilder = new HistoryEntryItemBuilder(elem, path, lastItem,
                    beforeRecord == null ? UpdateScript.RowModifType.INSERTION : UpdateScript.RowModifType.ARCHIVAL);
            builder.addItem(rowBuilder);
            rowBuilder.setChangedRow(rowBuilder.getOperation().removesRow() ? beforeRecord : afterRecord);
            rowBuilder.setValues(beforeRecord, afterRecord);

            this.getHelper().addDescription(rowBuilder, beforeRecord, afterRecord, recordIO);
        } else {
            // the record was modified : compare each item present in both
            final SQLTable t = elem.getTable();
            for (final RecordIOItemSQL recordItem : recordIO.getItems().values()) {
                final String name = recordItem.getName();

                final boolean inBefore = beforeRecord.contains(name);
                final boolean inAfter = afterRecord.contains(name);
                if (inBefore && inAfter) {
                    final Object beforeItem = beforeRecord.getItem(name);
                    final Object afterItem = afterRecord.getItem(name);
                    final UpdateScript.RowModifType modif = RowStates.getModifType(beforeItem, afterItem);
                    // NONE means the item didn't change, so it produces nothing.
                    if (modif != UpdateScript.RowModifType.NONE) {
                        final RecordPath newPath = path.appendStep(name);
                        // Private states of this item are walked with recordItem as lastItem;
                        // walkList then uses it to detect a composition list and to tag the items.
                        final RowStates privateDiff = diff.getPrivates().get(recordItem);
                        if (privateDiff != null) {
                            // private modifications are walked with the path of their enclosing item
                            this.walk(privateDiff, newPath, builders, recordItem);
                        } else {
                            // Only items that DBChanges counts as content get a MODIFICATION item;
                            // other changed items are skipped.
                            if (DBChanges.isContent(t, recordItem)) {

                                final HistoryEntryItemBuilder rowBuilder = new HistoryEntryItemBuilder(diff.getElement(), newPath, recordItem, UpdateScript.RowModifType.MODIFICATION);
                                builder.addItem(rowBuilder);
                                rowBuilder.setChangedRow(afterRecord);
                                rowBuilder.setValues(beforeItem, afterItem);
                                // A linked item holds record references, which are converted to
                                // row references of the owned element. A list-typed item holds a
                                // list of them.
                                if (recordItem.hasLink()) {
                                    final RecordIOSQL ownedIO = recordItem.getOwnedIO();
                                    if (recordItem.getItemSpec().getType().isList()) {
                                        this.getHelper().addListDescription(rowBuilder, createNullableRefList(ownedIO, beforeItem), createNullableRefList(ownedIO, afterItem));
                                    } else {
                                        this.getHelper().addDescription(rowBuilder, createNullableRef(ownedIO, (IRecordRef) beforeItem), createNullableRef(ownedIO, (IRecordRef) afterItem));
                                    }
                                } else {
                                    // Add description for an item without link
                                    this.getHelper().addDescription(rowBuilder, null, null);
                                }
                            }
                        }
                    }
                } else if (inBefore != inAfter) {
                    // An item loaded on only one side can't be compared, so both records must
                    // contain the same items.
                    throw new IllegalArgumentException("Item presence mismatch : " + recordItem);
                }
            }
        }
    }

    /**
     * Multi mode follows only the linked states, with no item changes, and links each changed
     * linked row without list positions. Single mode records only the item changes of this row.
     */
    private final void walkSingle(final RowStatesSingle diff, final RecordPath path, Deque<HistoryEntryBuilder> builders, final RecordIOItemSQL lastItem) {
        if (!this.fillOneBuilder()) {
            for (final Map.Entry<RecordStep, RowStates> e : diff.getLinked().entrySet()) {
                final RecordStep step = e.getKey();
                final RowStates linkedDiff = e.getValue();
                final RecordPath newPath = path.append(step);
                final HistoryEntryBuilder newBuilder = this.walk(linkedDiff, newPath, builders, null);
                if (newBuilder != null) {
                    addLinked(newPath, builders, newBuilder, -1, -1);
                }
            }
        } else {
            this.addItemsSingle(diff, path, builders, lastItem);
        }
    }

    private final void walkList(final RowStatesList diff, final RecordPath path, Deque<HistoryEntryBuilder> builders, final RecordIOItemSQL lastItem) {
        final HistoryEntryBuilder builder = this.getCurrentBuilder(builders);
        // A list reached through a composition item is private. Its elements become item entries
        // of the current builder instead of links, and the assert ties this to single mode.
        final boolean isPrivate = lastItem != null && lastItem.isLinkType(SQLElementLink.LinkType.COMPOSITION);
        assert isPrivate == this.fillOneBuilder();

        final List<Record> before = (List) diff.getInDB();
        // all entries in before, entry will be removed when a match is found in after
        // thus the ones remaining are removed
        final Map<RecordKey, Record> dbIndex = Record.index(before);
        int newIndex = 0;
        for (final Record afterRecord : (List<Record>) (List) diff.getStored()) {
            final RecordKey key = afterRecord.getRequiredKey();
            final Record dbRecord = dbIndex.remove(key);
            if (dbRecord == null) {
                if (isPrivate) {
                    this.createHistoryItemRow(builder, diff, path, lastItem, UpdateScript.RowModifType.INSERTION, dbRecord, afterRecord, -1, newIndex);
                } else {
                    addLinked(path, builders, this.getHelper().getBuilder(afterRecord), -1, newIndex);
                }
            } else {
                // indexOf compares with equals and gives the first equal record, so the position
                // is taken within before.
                final int oldIndex = before.indexOf(dbRecord);

                if (isPrivate && oldIndex != newIndex) {
                    this.createHistoryItemRow(builder, diff, path, lastItem, UpdateScript.RowModifType.NONE, dbRecord, afterRecord, oldIndex, newIndex);
                }
                // In multi mode every matched row is walked so its linked rows are reached. In
                // private mode only records that differ are walked.
                if (!isPrivate || !afterRecord.equals(dbRecord)) {
                    final RowStatesSingle rowDiff = diff.getModified().get(key);
                    // The nested walk gets the indexed path, while addLinked gets the bare list
                    // path because checkPath rejects an index in the last step.
                    final HistoryEntryBuilder newBuilder = this.walk(rowDiff, path.appendIndex(newIndex), builders, lastItem);
                    if (newBuilder != null) {
                        assert !isPrivate;
                        addLinked(path, builders, newBuilder, oldIndex, newIndex);
                    }
                }
            }
            newIndex++;
        }

        // the records remaining in dbIndex were removed
        int oldIndex = 0;
        // This pass goes through before in order, so oldIndex counts positions in before, not in
        // dbIndex.
        for (final Record dbRecord : before) {
            if (dbIndex.containsKey(dbRecord.getRequiredKey())) {
                if (isPrivate) {
                    this.createHistoryItemRow(builder, diff, path, lastItem, UpdateScript.RowModifType.ARCHIVAL, dbRecord, null, oldIndex, -1);
                } else {
                    addLinked(path, builders, this.getHelper().getBuilder(dbRecord), oldIndex, -1);
                }
            }
            oldIndex++;
        }
    }

    /**
     * Skips a linked builder with nothing recorded whose position didn't change, such as the -1,
     * -1 of walkSingle. Otherwise every builder in the deque gets the link, outermost first. After
     * each one the path is shortened with subPath(1), so each deeper builder gets a path starting
     * one step later.
     */
    protected static void addLinked(final RecordPath path, Deque<HistoryEntryBuilder> builders, final HistoryEntryBuilder toAdd, final int oldIndex, final int newIndex) {
        if (toAdd.isEmpty() && oldIndex == newIndex)
            return;
        RecordPath p = path;
        for (final HistoryEntryBuilder b : builders) {
            b.addLinked(p, toAdd, oldIndex, newIndex);
            p = p.subPath(1);
        }
    }

    private void createHistoryItemRow(final HistoryEntryBuilder builder, final RowStatesList diff, final RecordPath path, final RecordIOItemSQL lastItem, final UpdateScript.RowModifType t,
            final Record dbRecord, final Record afterRecord, final int oldIndex, final int newIndex) {
        final HistoryEntryItemBuilder rowBuilder = new HistoryEntryItemBuilder(diff.getElement(), path, lastItem, t);
        builder.addItem(rowBuilder);
        // When both records are given they must be the same row, i.e. have equal keys.
        assert dbRecord == null || afterRecord == null || dbRecord.getRequiredKey().equals(afterRecord.getRequiredKey());
        // The changed row is the before record when present, so archival and move items use the
        // database version.
        rowBuilder.setChangedRow(dbRecord != null ? dbRecord : afterRecord);
        rowBuilder.setValues(dbRecord, afterRecord);
        // -1 marks the side on which the element is absent.
        rowBuilder.setIndexes(oldIndex, newIndex);
        this.getHelper().addDescription(rowBuilder, dbRecord, afterRecord, diff.getElement().getRecordIO());
    }
}
