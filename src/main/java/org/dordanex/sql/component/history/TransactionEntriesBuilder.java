/*
 * Records row-level history for one database transaction and turns it into rows that are inserted
 * just before commit. One instance is kept in the connection cookies, and element events feed it
 * as rows change: rowsWillBeUpdated captures the before values and rowsWasStored the after values,
 * while setRowStates can supply a whole state tree instead. The before-commit hook calls
 * fillItemsAndFetchIfNeeded, which builds one HistoryEntryBuilder per affected record and
 * batch-fetches the rows needed for labels. It then links every builder under the shared source
 * and UUID.
 */
package org.dordanex.sql.component.history;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.dordanex.record.IRecordRef;
import org.dordanex.record.Record;
import org.dordanex.record.RecordRef;
import org.dordanex.record.serialize.TypedStringIO;
import org.dordanex.sql.component.diff.RowStates;
import org.dordanex.sql.component.diff.RowStatesSingle;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.element.SQLElementEvent;
import org.dordanex.sql.element.record.RecordIOSQL;
import org.dordanex.sql.element.script.UpdateScript;
import org.dordanex.sql.model.RowLike;
import org.dordanex.sql.model.RowRef;
import org.dordanex.sql.model.SQLRowAccessor;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValuesCluster;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.rsh.SQLRowListRSH;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ListMap;
import org.dordanex.utils.SetMap;
import org.dordanex.utils.StringUtils;
import org.dordanex.utils.Tuple2;
import org.dordanex.utils.cc.Cookies;
import org.dordanex.utils.cc.CookiesItem;

// 1 par transaction
@SuppressWarnings("unchecked")
public final class TransactionEntriesBuilder {

    /**
     * Cookie slot on the data source's connection cookies, so every caller using that connection
     * finds the same builder.
     */
    static final CookiesItem<TransactionEntriesBuilder> HISTORY_COOKIE_ITEM = CookiesItem.createItem("HistoryHelper", TransactionEntriesBuilder.class);

    /**
     * Returns the existing instance, or throws if failIfExists is set; a null source is recorded
     * as "unknown". The commit hook is registered before the builder is put in the cookies, so
     * only the call that creates the builder registers a hook.
     */
    public static final TransactionEntriesBuilder putInstance(final SQLElementDirectory dir, final Object source, final boolean failIfExists) {
        final Cookies cookies = dir.getSystemRoot().getDataSource().getConnectionCookies();
        final TransactionEntriesBuilder existing = HISTORY_COOKIE_ITEM.get(cookies);
        if (existing == null) {
            final String src = source == null ? "unknown" : source.toString();
            final TransactionEntriesBuilder res = create(dir, src);
            // At commit time the collected history rows are stored in INSERT mode;
            // fillItemsAndFetchIfNeeded memoizes, so an earlier explicit call yields the same list
            // here.
            dir.getSystemRoot().getDataSource().invokeBeforeCommit(() -> SQLRowValues.storeAll(SQLRowValuesCluster.StoreMode.INSERT, res.fillItemsAndFetchIfNeeded()));
            HISTORY_COOKIE_ITEM.put(cookies, res);
            return res;
        } else if (failIfExists)
            throw new IllegalStateException("Already set");
        else
            return existing;
    }

    /**
     * Yields null when putInstance has not run on this connection.
     */
    public static final TransactionEntriesBuilder getInstance(final SQLElementDirectory dir) {
        final Cookies cookies = dir.getSystemRoot().getDataSource().getConnectionCookies();
        return HISTORY_COOKIE_ITEM.get(cookies);
    }

    /**
     * Each builder gets its own TypedStringIO from HistoryEntryBuilder, later passed to every
     * linkRows call.
     */
    static final TransactionEntriesBuilder create(final SQLElementDirectory dir, final String source) {
        return new TransactionEntriesBuilder(dir, source, HistoryEntryBuilder.createStringIO(dir));
    }

    private final SQLElementDirectory dir;
    private final String source;
    private final TypedStringIO ser;
    private final UUID uuid;
    /**
     * Set at most once through setRowStates; null means only event-recorded rows are used.
     */
    private RowStatesSingle states;
    // values may be null
    private final Map<RecordRef, HistoryEntryBuilder> builders;
    /**
     * Label descriptions gathered through the addDescription methods and resolved in
     * fetchAndSetLabels.
     */
    private final List<DescriptionInfo> descriptions;

    private TransactionEntriesBuilder(final SQLElementDirectory dir, final String source, final TypedStringIO ser) {
        super();
        this.dir = dir;
        // Source text is cut to at most 500 characters.
        this.source = StringUtils.getBoundedLengthString(source, 500);
        this.ser = ser;
        // One random id per builder, so all history rows written for this transaction share it.
        this.uuid = UUID.randomUUID();
        this.builders = new HashMap<>();
        this.descriptions = new ArrayList<>();
    }

    public final String getSource() {
        return this.source;
    }

    public final UUID getUUID() {
        return this.uuid;
    }

    final TypedStringIO getStringIO() {
        return this.ser;
    }

    // a null value means the row was already handled
    private Map<RowRef, RowStatesSingle> useableStatesTrees = Collections.emptyMap();

    /**
     * Throws on a second call. The collected map keys each row of the tree to its sub-state, and
     * addToFetch later marks rows as handled in it.
     */
    public final void setRowStates(final RowStatesSingle states) {
        if (this.states != null)
            throw new IllegalStateException("Already set to " + this.states);
        this.states = Objects.requireNonNull(states);
        this.useableStatesTrees = StatesWalker.collect(states);
    }

    public final RowStatesSingle getRowStates() {
        return this.states;
    }

    // for each row : { before, after }
    private final Map<RowRef, SQLRowValues[]> storedRows = new HashMap<>();

    /**
     * Decides, for one row about to be updated, whether its before values must be read from the DB
     * (added to toFetch) and whether its after values must be captured later (returned true). A
     * row whose state reached AFTER is converted from its locked in-DB record, stored as the
     * before value and marked null so later updates skip it.
     */
    private final boolean addToFetch(final SQLElementEvent evt, final RowRef ref, final Set<RowRef> toFetch) {
        final boolean fetchBefore;
        final boolean fetchAfter;
        final RowStatesSingle useable = this.useableStatesTrees.get(ref);
        // A key mapped to null counts as present, which is why containsKey is checked as well as
        // the value.
        if (useable != null || this.useableStatesTrees.containsKey(ref)) {
            fetchBefore = false;
            if (useable == null) {
                // already stored
                assert this.storedRows.containsKey(ref);
                fetchAfter = true;
            } else {
                final RowStates.Progress progress = useable.getProgress();
                // Before BEFORE the DB state is unknown, so it fails. Between BEFORE and AFTER the
                // state tree itself will provide both values, so nothing is captured.
                if (progress.compareTo(RowStates.Progress.BEFORE) < 0) {
                    throw new IllegalStateException("Too early for " + ref + ". " + RowStates.class.getSimpleName() + ".setInDB() not yet called");
                } else if (progress.compareTo(RowStates.Progress.AFTER) < 0) {
                    fetchAfter = false;
                } else {
                    // The null value marks the row as handled, so fillBuilders will not create a
                    // second builder from this state.
                    this.useableStatesTrees.put(ref, null);
                    final SQLRowValues rowFromRecord = evt.getElement().getRecordIO().recordToRow(useable.getInDBLocked(), true);
                    this.storedRows.put(ref, new SQLRowValues[] { rowFromRecord, null });
                    fetchAfter = true;
                }
            }
        } else {
            // row not in the states
            fetchBefore = !this.storedRows.containsKey(ref);
            // A row already stored by an earlier update in this transaction keeps its first before
            // values; only its after values are captured again.
            fetchAfter = !fetchBefore;
        }
        if (fetchBefore)
            toFetch.add(ref);
        // The returned flag must match whether a {before, after} pair already exists, since
        // rowsWasStored writes index 1 of that pair.
        assert fetchAfter == this.storedRows.containsKey(ref);
        return fetchAfter;
    }

    /**
     * Runs while an update event fires before the DB write. It fetches the current values of rows
     * not seen yet and stores them as before rows. The set of rows needing after values is left in
     * the event cookies for rowsWasStored.
     */
    final void rowsWillBeUpdated(final SQLElementEvent evt) {
        assert evt.getModifType() == UpdateScript.RowModifType.MODIFICATION && evt.isFiringBefore();
        assert !evt.getElement().isJoin();
        final SQLElement elem = evt.getElement();
        final boolean sourceFiresMainRowEvents = evt.sourceFiresMainRowEvents();
        final Set<RowRef> fetchAfter = new HashSet<>();
        final SQLTable table = elem.getTable();
        final Set<RowRef> toFetch = new HashSet<>();
        for (final Number id : evt.getIDs()) {
            final RowRef rowRef = table.createRowRef(id);
            if (this.addToFetch(evt, rowRef, toFetch))
                fetchAfter.add(rowRef);
        }
        // The event fetches in-DB rows only if some row needs them; each fetched id must be
        // present, otherwise requireNonNull throws.
        if (!toFetch.isEmpty()) {
            evt.fetchInDBIfNeeded();
            final Map<Number, SQLRowValues> indexed = evt.getIndexedInDBRows();
            for (final RowRef ref : toFetch) {
                final SQLRowValues beforeRow = Objects.requireNonNull(indexed.get(ref.getRequiredID()));
                // A local private row updated by its main row's source is not stored here (false),
                // so it is not added to the after set either.
                if (this.putStoredRow(sourceFiresMainRowEvents, evt, ref, beforeRow, null)) {
                    final boolean add = fetchAfter.add(ref);
                    assert add : "duplicate " + ref;
                }
            }
        }
        // rows whose after values must be recorded by rowsWasStored()
        FETCH_STORED_ITEM.put(evt.getCookies(), fetchAfter);
    }

    /**
     * Per-event cookie carrying the refs from rowsWillBeUpdated to rowsWasStored.
     */
    private static final CookiesItem<Set<RowRef>> FETCH_STORED_ITEM = CookiesItem.createSetItem("fetchStoredValuesIfNeeded() for History", RowRef.class);

    /**
     * Exactly one of before and after must be non-null: before for updates, after for inserts.
     * Non-private rows get a fresh pair; a second pair for the same ref is an error. Local private
     * rows are left to the source when it fires main row events, and otherwise throw.
     */
    private final boolean putStoredRow(final boolean sourceFiresMainRowEvents, final SQLElementEvent evt, final RowRef ref, final SQLRowValues before,
            final SQLRowValues after) {
        assert (before == null) != (after == null);
        final SQLRowValues nonNull = before != null ? before : after;
        assert ref.isSameRow(nonNull);
        if (evt.getElement().getPrivateRowType(nonNull) != SQLElement.PrivateRowType.LOCAL_PRIVATE) {
            final SQLRowValues[] prev = this.storedRows.put(ref, new SQLRowValues[] { before, after });
            assert prev == null;
            return true;
        } else if (sourceFiresMainRowEvents)
            // source is someone else, let them handle it
            return false;
        else
            throw new IllegalStateException("Cannot change private w/o its main : " + nonNull);
    }

    final void rowsWasStored(final SQLElementEvent evt) {
        assert evt.getModifType().storesRow() && evt.isFiringAfter();
        assert !evt.getElement().isJoin();
        final boolean insert = evt.getModifType().addsRow();
        final boolean sourceFiresMainRowEvents = evt.sourceFiresMainRowEvents();
        final Set<RowRef> refsToStore = FETCH_STORED_ITEM.get(evt.getCookies());
        // Updates that recorded nothing skip getOrFetchStoredValues entirely.
        if (insert || !refsToStore.isEmpty()) {
            for (final SQLRowValues after : evt.getOrFetchStoredValues()) {
                final RowRef ref = after.getRequiredRef();
                if (insert)
                    this.putStoredRow(sourceFiresMainRowEvents, evt, ref, null, after);
                else if (refsToStore.remove(ref)) {
                    // Completes the pair stored in rowsWillBeUpdated; removing from the set tracks
                    // which rows are still missing.
                    this.storedRows.get(ref)[1] = after;
                }
            }
            // Any ref left over means the event stored fewer rows than were announced before the
            // update.
            if (!insert && !refsToStore.isEmpty())
                throw new IllegalStateException("Missing rows : " + refsToStore);
        }
    }

    final void addDescription(final HistoryEntryItemBuilder itemBuilder, final RowLike before, final RowLike after) {
        this.descriptions.addAll(DescriptionInfo.OneRowDescriptionInfo.createInstances(itemBuilder, before, after));
    }

    /**
     * Records are converted to rows with the element's RecordIOSQL so they share the row-based
     * description path; a null record stays null.
     */
    final void addDescription(final HistoryEntryItemBuilder rowBuilder, final Record beforeItem, final Record afterItem, final RecordIOSQL io) {
        // create transient rows
        final SQLRowValues beforeVals = beforeItem == null ? null : io.recordToRow(beforeItem, true);
        final SQLRowValues afterVals = afterItem == null ? null : io.recordToRow(afterItem, true);
        this.addDescription(rowBuilder, beforeVals, afterVals);
    }

    /**
     * List variant for descriptions built from row refs rather than row values.
     */
    final void addListDescription(final HistoryEntryItemBuilder itemBuilder, final List<RowRef> before, final List<RowRef> after) {
        this.descriptions.addAll(DescriptionInfo.RowsDescriptionInfo.createInstances(itemBuilder, before, after));
    }

    /**
     * Builds a state tree from a before/after pair; a null tree means the rows are private ones
     * with no history of their own, which is an error here.
     */
    final HistoryEntryBuilder setItemsFromRow(final SQLElement elem, final SQLRowValues before, final SQLRowValues after) {
        final RowStatesSingle states = HistoryEntryBuilder.createStatesFromRow(elem, before, after);
        if (states == null)
            throw new IllegalStateException("Private rows of " + elem);
        return this.setItems(states);
    }

    /**
     * The walker only runs when createBuilder returned a builder; a null builder is still
     * registered for the record.
     */
    final HistoryEntryBuilder setItems(final RowStatesSingle states) {
        final HistoryEntryBuilder builder = this.createBuilder(states);
        if (builder != null)
            new StatesWalker(this, builder).walk(states);
        return builder;
    }

    final HistoryEntryBuilder createBuilder(final RowStatesSingle diff) {
        final HistoryEntryBuilder b = HistoryEntryBuilder.create(diff);
        this.putBuilder(HistoryEntryBuilder.getRecordRef(diff), b);
        return b;
    }

    /**
     * Registration is keyed by the plain record ref. Replacing a non-null builder throws, e.g. two
     * state trees for the same record; replacing a null value does not.
     */
    private final void putBuilder(final IRecordRef ref, final HistoryEntryBuilder b) {
        assert (b == null || ref.getSpecName() == b.getElement().getCode());
        final HistoryEntryBuilder prev = this.builders.put(ref.getRecordRef(), b);
        if (prev != null)
            throw new IllegalStateException("Replacing for " + ref);
    }

    final HistoryEntryBuilder getBuilder(final IRecordRef ref) {
        return CollectionUtils.getOrThrow(this.builders, ref.getRecordRef());
    }

    // * create builders
    private final void fillBuilders() {
        // create builders as if states were passed to setRowStates()
        for (final Map.Entry<SQLTable, Set<RowRef>> e : RowRef.indexSetByTable(this.storedRows.keySet()).entrySet()) {
            final SQLTable table = e.getKey();
            final Set<RowRef> refs = e.getValue();
            final SQLElement elem = this.dir.getElement(table);
            for (final RowRef ref : refs) {
                final SQLRowValues[] rows = this.storedRows.get(ref);
                final SQLRowValues beforeRow = rows[0];
                // Every stored pair needs its after values by now; an update whose after event
                // never came fails here with this message.
                final SQLRowValues afterRow = Objects.requireNonNull(rows[1], "rowsWasStored() wasn't called");
                setItemsFromRow(elem, beforeRow, afterRow);
            }
        }
        // Rows from setRowStates come after the event-recorded ones. Non-null entries are rows
        // whose states were not turned into stored pairs, and the final walk with no builder
        // covers after rows that were not changed.
        if (this.getRowStates() != null) {
            // modified rows not yet handled
            for (final RowStatesSingle s : this.useableStatesTrees.values()) {
                if (s != null)
                    setItems(s);
            }
            // after rows that weren't changed
            new StatesWalker(this, null).walk(this.getRowStates());
        }
    }

    // * populate labels
    private final void fetchAndSetLabels() {
        // 1. collect known rows and rows to fetch
        final SetMap<SQLTable, RowRef> refsByTable = new SetMap<>();
        final ListMap<SQLTable, DescriptionInfo> infos = new ListMap<>();
        final Map<SQLTable, Map<RowRef, SQLRowAccessor>> knownRows = new HashMap<>();
        // setLabelFromRow returns rows usable as-is and refs still missing. Known rows are pooled
        // per table so other descriptions need no fetch.
        for (final DescriptionInfo d : this.descriptions) {
            final Tuple2<List<? extends SQLRowAccessor>, Collection<RowRef>> fetchedNtoFetch = d.setLabelFromRow();
            final List<? extends SQLRowAccessor> alreadyFetched = fetchedNtoFetch.get0();
            final Collection<RowRef> toFetch = fetchedNtoFetch.get1();
            if (!alreadyFetched.isEmpty()) {
                // The first row seen for a ref wins.
                final Map<RowRef, SQLRowAccessor> m = knownRows.computeIfAbsent(d.getTable(), k -> new HashMap<>());
                for (final SQLRowAccessor f : alreadyFetched)
                    m.putIfAbsent(f.getRequiredRef(), f);
            }
            // Only descriptions with missing refs are revisited in the batch step; their refs must
            // be of the description's own table.
            if (!toFetch.isEmpty()) {
                infos.add(d.getTable(), d);
                for (final RowRef rowRef : toFetch) {
                    final SQLTable table = rowRef.getTable();
                    assert d.getTable() == table;
                    refsByTable.add(table, rowRef);
                }
            }
        }
        // 2. batch fetching all unknown remotes rows and set their label
        for (final Map.Entry<SQLTable, Set<RowRef>> e : refsByTable.entrySet()) {
            final SQLTable table = e.getKey();
            final Set<RowRef> refsToFetch = e.getValue();
            final Map<RowRef, SQLRowAccessor> knownMap = knownRows.getOrDefault(table, Collections.emptyMap());
            // Refs already known are dropped, so a table whose missing rows are all known triggers
            // no query.
            refsToFetch.removeAll(knownMap.keySet());
            final Map<RowRef, SQLRowAccessor> indexed;
            if (refsToFetch.isEmpty())
                indexed = knownMap;
            else {
                // One query per table. Known rows then overwrite fetched ones, so labels use the
                // in-transaction values.
                indexed = CollectionUtils.index(SQLRowListRSH.get(table).createFetcherFromRows(refsToFetch).fetch(), RowLike.GET_REQUIRED_REF);
                // replace fetched rows with already fetched ones
                indexed.putAll(knownMap);
            }
            // Missing rows fail with a message naming the ref instead of yielding a null label.
            final Function<RowRef, ? extends SQLRowAccessor> f = r -> Objects.requireNonNull(indexed.get(r), () -> "Row was not found in the DB for " + r);
            for (final DescriptionInfo d : infos.get(table))
                d.setLabelFromFetched((Function) f);
        }
    }

    // * link and finish
    private List<SQLRowValues> toStore = null;

    /**
     * Order matters: builders must exist before labels are set, and both before linking. Only the
     * first call computes, so rows recorded after it do not appear in the returned list.
     */
    final List<SQLRowValues> fillItemsAndFetchIfNeeded() {
        if (this.toStore != null)
            return this.toStore;
        else {
            this.fillBuilders();
            this.fetchAndSetLabels();
            // 3. link
            final List<SQLRowValues> toStore = new ArrayList<>();
            // The UUID is stringified once and passed to every builder's linkRows.
            final String uuidStr = this.getUUID().toString();
            for (final HistoryEntryBuilder b : this.builders.values()) {
                // null builders are skipped
                final SQLRowValues r = b == null ? null : b.linkRows(this.getStringIO(), this.getSource(), uuidStr);
                // Null builders are skipped and linkRows may also return null; neither adds a row.
                if (r != null)
                    toStore.add(r);
            }
            // The cached list is unmodifiable, so the commit hook and other callers cannot alter
            // it.
            this.toStore = Collections.unmodifiableList(toStore);
            return this.toStore;
        }
    }

    // * details
    public final int getRowStatesSize() {
        // Entry count of the collected map, including rows already marked as handled.
        return this.useableStatesTrees.size();
    }

    public final int getExtraModifiedRowsCount() {
        // Counts the null entries, which include state rows that were updated again after their
        // states reached AFTER.
        return Math.toIntExact(this.useableStatesTrees.values().stream().filter(Objects::isNull).count());
    }
}
