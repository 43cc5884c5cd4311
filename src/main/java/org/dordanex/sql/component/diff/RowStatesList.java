/*
 * Tracks the before and after UI lists of records for one element and, for each record whose key
 * appears in both lists, a nested RowStatesSingle indexed by that key. The database side arrives
 * through the setInDB overloads, as SQL rows or as a private item of a parent record. Each
 * matching keyed entry receives its own database state, and modified keys not found get null. The
 * list's own database snapshot is then stored in the slot chosen by the progress stage, and
 * progress is advanced.
 */
package org.dordanex.sql.component.diff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.dordanex.record.Record;
import org.dordanex.record.RecordKey;
import org.dordanex.record.spec.RecordSpec;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.element.record.RecordIOSQL;
import org.dordanex.sql.element.record.RecordItemSQLPrivate;
import org.dordanex.sql.element.record.RowToRecordListener;
import org.dordanex.sql.model.RowRef;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.graph.Path;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ExceptionUtils;

public final class RowStatesList extends RowStatesImpl<List<Record>> {

    /**
     * Delegates with a null listener.
     */
    public static final List<Record> toImmutableList(final SQLElement elem, final Collection<SQLRowValues> rows) {
        return toImmutableList(elem, rows, null);
    }

    /**
     * Converts each row in the collection's iteration order through the element's RecordIO and
     * wraps the result read-only, so element i corresponds to the i-th row iterated.
     */
    public static final List<Record> toImmutableList(final SQLElement elem, final Collection<SQLRowValues> rows, final RowToRecordListener listener) {
        final RecordIOSQL recordIO = elem.getRecordIO();
        final List<Record> res = new ArrayList<>(rows.size());
        for (final SQLRowValues v : rows) {
            res.add(recordIO.rowToRecord(v, listener));
        }
        return Collections.unmodifiableList(res);
    }

    public static final RowStatesList createFromRows(final SQLElement elem, final Collection<SQLRowValues> uiBefore,
            final Collection<SQLRowValues> uiAfter) {
        return new RowStatesList(elem, toImmutableList(elem, uiBefore), toImmutableList(elem, uiAfter));
    }

    /**
     * Every record is validated against the element's spec before both lists are copied immutably,
     * so one failing record stops creation.
     */
    public static final RowStatesList create(final SQLElement elem, final List<Record> uiBefore,
            final List<Record> uiAfter) {
        final RecordSpec spec = elem.getRecordSpec();
        uiBefore.forEach(spec::check);
        uiAfter.forEach(spec::check);
        return new RowStatesList(elem, CollectionUtils.toImmutableList(uiBefore),
                CollectionUtils.toImmutableList(uiAfter));
    }

    /**
     * Only keys present in both lists get an entry in modified: an after record with no before
     * match and a before record missing from after are left out. For example, before keys {1,2}
     * and after keys {2,3} give modified = {2}.
     */
    protected RowStatesList(SQLElement elem, List<Record> uiBefore, List<Record> uiAfter) {
        super(elem, Objects.requireNonNull(uiBefore), Objects.requireNonNull(uiAfter));

        // build rowDiff
        final Map<RecordKey, RowStatesSingle> mutableMap = new HashMap<>();
        final Map<RecordKey, Record> beforeIndex = Record.index(uiBefore);
        for (final Record afterRecord : uiAfter) {
            final RecordKey key = afterRecord.getKey();
            final Record beforeRecord = beforeIndex.get(key);
            // ignore modification for records that don't exist before
            if (beforeRecord != null) {
                mutableMap.put(key, new RowStatesSingle(elem, beforeRecord, afterRecord));
            }
        }
        this.modified = CollectionUtils.toImmutableMap(mutableMap);
    }

    private final Map<RecordKey, RowStatesSingle> modified;

    public final Map<RecordKey, RowStatesSingle> getModified() {
        return this.modified;
    }

    /**
     * Picks the record at index from the chosen list and returns its nested states; null when that
     * record has no key, or when its key exists on one side only.
     */
    public final RowStatesSingle getRowStates(final int index, final boolean before) {
        final Record item = (before ? this.getUIBefore() : this.getUIAfter()).get(index);
        final RecordKey key = item.getKey();
        if (key == null)
            return null;
        else
            return this.modified.get(key);
    }

    public final RowRef getUIBeforeRowRef(int index) {
        return this.getElement().getRecordIO().createRowRef(this.getUIBefore().get(index));
    }

    /**
     * Snapshot stored at BEFORE_TRANSACTION and passed to the base class getInDBUnlocked.
     */
    private List<Record> inDBNotLocked;

    @Override
    public final List<Record> getInDBUnlocked() {
        return this.getInDBUnlocked(this.inDBNotLocked);
    }

    // sql => inDB
    public final void setInDB(final Collection<SQLRowValues> rows, final RowStates.Progress postMethod) {
        // Public entry point: the requested stage is checked against the current progress before
        // this list and its modified entries are updated.
        this.checkExpectedProgress(postMethod);

        setInDBAndModified(rows, postMethod);
    }

    @Override
    void setInDB(SQLRowValues r, SQLElementLink link, boolean fromOwner, final RowStates.Progress progress) {
        // The link path runs from owner to owned, so it is reversed when starting from the owned
        // side; the distant rows are then this list's element rows.
        final Path p = (fromOwner ? link.getPath() : link.getPath().reverse());

        this.setInDBAndModified(r.getDistantRows(p, true), progress);
    }

    final void setInDBAndModified(final Collection<SQLRowValues> distantRows, final RowStates.Progress progress) {
        final RecordIOSQL recordIO = this.getElement().getRecordIO();
        final List<Record> records = new ArrayList<>(distantRows.size());
        // Starts with every modified key; keys matched by a row are removed, so the leftovers are
        // records not found among the rows, which receive null below.
        final Set<RecordKey> toCall = new HashSet<>(this.modified.keySet());
        // keep order
        for (final SQLRowValues vals : distantRows) {
            final RecordKey recordKey = RecordIOSQL.toKey(vals);
            final RowStatesSingle rowDiff = this.modified.get(recordKey);
            if (rowDiff != null) {
                rowDiff.setInDBAndLinked(vals, progress);
                // remove only if not null (i.e. only if we had the proper states)
                toCall.remove(recordKey);
            }

            // Every row, matched or not, enters the snapshot, in the rows' iteration order.
            records.add(recordIO.rowToRecord(vals));
        }
        // not present => default
        for (final RecordKey key : toCall) {
            this.modified.get(key).setInDBAndLinked(null, progress);
        }

        // The modified entries are updated before this list's own snapshot and progress.
        this.setInDB(Collections.unmodifiableList(records), progress);
    }

    private final void setInDB(final List<Record> inDB, final RowStates.Progress progress) {
        Objects.requireNonNull(inDB);
        // Each data stage writes its own slot; any other progress value throws.
        if (progress == RowStates.Progress.BEFORE_TRANSACTION) {
            this.inDBNotLocked = inDB;
        } else if (progress == RowStates.Progress.BEFORE) {
            this.inDBLocked = inDB;
        } else if (progress == RowStates.Progress.AFTER) {
            // At AFTER the stored rows must match the UI after list one for one, with the same
            // size and, index by index, the same record under checkSameRecord in strict mode. For
            // example, 3 UI records against 2 stored rows fail with "Size mismatch".
            final int size = this.getUIAfter().size();
            ExceptionUtils.requireEquals(size, inDB.size(), "Size mismatch");
            for (int i = 0; i < size; i++) {
                checkSameRecord(this.getUIAfter().get(i), inDB.get(i), true);
            }
            this.stored = inDB;
        } else {
            throw new IllegalStateException("Already at " + this.getProgress());
        }
        this.setProgress(progress);
    }

    // private
    // inDB => progress
    @Override
    void setInDB(final Record record, final RecordItemSQLPrivate link, final RowStates.Progress progress) {
        // A null parent record yields an empty list. A non-null parent must hold a list under the
        // link's name, or requireNonNull fails with "Missing".
        final List<Record> records = (record == null ? null
                : Objects.requireNonNull(record.getAsList(link.getName(), Record.class), () -> "Missing " + link));

        this.setInDB(records == null ? Collections.<Record> emptyList() : records, progress);

        final Set<RecordKey> toCall;
        if (records == null || records.isEmpty()) {
            // no need for a copy since we remove nothing
            toCall = this.modified.keySet();
        } else {
            toCall = new HashSet<>(this.modified.keySet());
            for (final Record privateRecord : records) {
                // Private records must carry a key; one without fails here.
                final RecordKey recordKey = privateRecord.getRequiredKey();
                final RowStatesSingle rowDiff = this.modified.get(recordKey);
                if (rowDiff != null) {
                    rowDiff.setInDBRecord(privateRecord, progress);
                    toCall.remove(recordKey);
                }
            }
        }
        // not present => default
        for (final RecordKey key : toCall) {
            this.modified.get(key).setInDBRecord(null, progress);
        }
    }
}
