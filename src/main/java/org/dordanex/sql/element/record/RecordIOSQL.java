/*
 * Converts between generic Record objects and graphs of SQLRowValues for one SQLElement, and backs
 * fetch, insert, update, copy and delete of those records. The constructor keys the SQL items by
 * name, checks that the names match the RecordSpec's items, and precomputes one row graph that
 * covers every item path, along with the set of tables in that graph. Reads build or reuse a
 * graph, fetch a single row by the numeric ID held in the RecordKey, and then rowToRecord asks
 * each item in name order to fill the record and adds the creation and modification times. Writes
 * check the record against the spec, and recordToRow asks each item to fill one row, which the
 * element then inserts, updates, copies or archives; any SQLException is wrapped in an
 * IOException.
 */
package org.dordanex.sql.element.record;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.jcip.annotations.Immutable;

import org.dordanex.record.Constraint;
import org.dordanex.record.IRecordRef;
import org.dordanex.record.Record;
import org.dordanex.record.RecordIO;
import org.dordanex.record.RecordKey;
import org.dordanex.record.RecordRef;
import org.dordanex.record.path.RecordPath;
import org.dordanex.record.path.RecordStep;
import org.dordanex.record.spec.RecordItemSpec;
import org.dordanex.record.spec.RecordSpec;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.element.script.ChangeScript;
import org.dordanex.sql.model.IFieldPath;
import org.dordanex.sql.model.RowLike;
import org.dordanex.sql.model.RowRef;
import org.dordanex.sql.model.RowRefLike;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLName;
import org.dordanex.sql.model.SQLRowAccessor;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValuesListFetcher;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.utils.CollectionMap2;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ExceptionUtils;
import org.dordanex.utils.SetMap;
import org.dordanex.utils.cc.IdentityHashSet;
import org.dordanex.utils.i18n.Grammar;
import org.dordanex.utils.i18n.TM;

/**
 * A {@link RecordIO} for {@link SQLElement}.
 * <p>
 * For example this Invoice {@link Record} :
 * 
 * <pre>
 * Record invoice = new Record(&quot;Invoice&quot;);
 * invoice.put(&quot;totalHT&quot;, new BigDecimal(&quot;452.00&quot;));
 * invoice.put(&quot;number&quot;, &quot;INV001&quot;);
 * final Record recordCust = new Record(&quot;Customer&quot;);
 * recordCust.put(&quot;name&quot;, &quot;...&quot;);
 * invoice.put(&quot;client&quot;, recordCust);
 * Record line1 = new Record(&quot;InvoiceLine&quot;);
 * line1.put(&quot;amount&quot;, new BigDecimal(&quot;45.2&quot;));
 * line1.put(&quot;article&quot;, &quot;hot dog&quot;);
 * invoice.addToMap(&quot;lines&quot;, line1);
 * Record line2 = new Record(&quot;InvoiceLine&quot;);
 * line2.put(&quot;amount&quot;, new BigDecimal(&quot;896.42&quot;));
 * line2.put(&quot;article&quot;, &quot;MacBook Pro&quot;);
 * invoice.addToMap(&quot;lines&quot;, line2);
 * </pre>
 * 
 * can be serialized as the {@link Collection} of {@link SQLRowValues} :
 * 
 * <pre>
 * [{ name : &quot;INV001&quot;, 
 *    TOTAL_HT : 452.00,
 *    INVOICE_LINE_LIST : [
 *           { AMOUNT : 45.2,  ARTICLE = &quot;hot dog&quot; },
 *           { AMOUNT : 896.42, ARTICLE = &quot;MacBook Pro&quot; }
 *    ],
 *    CUSTOMER : { NAME : &quot;...&quot; } 
 * }]
 * </pre>
 * 
 * A "generic" way to handle records.
 */
@Immutable
public final class RecordIOSQL implements RecordIO {

    /**
     * Cross-reference flag passed to the items' fillRecord and fillRow by the shorter overloads
     * rowToRecord(row, l) and recordToRow(r, allowPartial).
     */
    static final boolean DEFAULT_CROSS_REFS = false;

    /**
     * Create a new IO.
     * 
     * @param elem the table description.
     * @param sql the paths for the items.
     * @param recordConstraint the desired constraints for the record.
     * @return the new IO.
     */
    public static final RecordIOSQL create(final SQLElement elem, final Collection<RecordIOItemSQL> sql, final Constraint recordConstraint) {
        // Item specs are gathered in the iteration order of sql, and the spec is named after the
        // element code, which getItem(step, false) later compares with a step's spec name.
        final List<RecordItemSpec> l = new ArrayList<>(sql.size());
        for (final RecordIOItemSQL itemSQL : sql) {
            l.add(itemSQL.getItemSpec());
        }
        final RecordSpec spec = new RecordSpec(elem.getCode(), l, recordConstraint);
        return new RecordIOSQL(spec, elem, sql);
    }

    /**
     * Create a new IO using the passed items.
     * 
     * @param spec the spec that will handle the Records, e.g. Invoice.
     * @param elem the table description.
     * @param items the paths for the items, {@link RecordIOItemSQL#getName()} is used for iteration order.
     */
    private RecordIOSQL(final RecordSpec spec, final SQLElement elem, final Collection<? extends RecordIOItemSQL> items) {
        this.spec = spec;
        this.elem = elem;
        // A TreeMap makes getItems() iterate by item name, so rowToRecord fills items in
        // alphabetical order whatever order the collection had.
        final SortedMap<String, RecordIOItemSQL> map = new TreeMap<String, RecordIOItemSQL>();
        for (final RecordIOItemSQL itemSpec : items) {
            // put returns the previous mapping, so a second item with the same name is detected
            // here and rejected.
            if (map.put(itemSpec.getName(), itemSpec) != null)
                throw new IllegalArgumentException("Duplicate name : " + itemSpec.getName());
        }
        // The names must equal the spec's item names exactly, so every spec item has an SQL
        // mapping and no extra SQL item exists.
        if (!spec.getItems().keySet().equals(map.keySet())) {
            throw new IllegalStateException("Items mismatch : " + spec.getItems().keySet() + " != " + map.keySet());
        }
        this.items = Collections.unmodifiableSortedMap(map);

        // Must come after elem and items are assigned, because computeGraph reads the table
        // through getElement() and the item paths through getItems(); null selects every item, and
        // fetch reuses this graph when no items are requested.
        this.graph = computeGraph(null);
        // Collects the table of every node in the precomputed graph, including tables reached
        // through foreign paths.
        final Set<SQLTable> tmp = new HashSet<>();
        for (final SQLRowValues v : this.graph.getGraphItems()) {
            tmp.add(v.getTable());
        }
        this.graphTables = Collections.unmodifiableSet(tmp);
    }

    /**
     * Spec whose item names equal the keys of items, as enforced by the constructor.
     */
    private final RecordSpec spec;
    private final SQLElement elem;
    /**
     * Unmodifiable map from item name to its SQL mapping, sorted by name.
     */
    private final SortedMap<String, RecordIOItemSQL> items;
    /**
     * Graph covering all item paths, with every selected field present, possibly as null; used as
     * the default fetch graph.
     */
    private final SQLRowValues graph;
    private final Set<SQLTable> graphTables;

    /**
     * The element the record is for.
     * 
     * @return the element.
     */
    public final SQLElement getElement() {
        return this.elem;
    }

    /**
     * Tables of the fields in the graph of all items.
     * 
     * @return tables of this graph.
     */
    public final Set<SQLTable> getGraphTables() {
        return this.graphTables;
    }

    /**
     * Builds a row reference on the element's table and takes its required ID, so the key's value
     * is a Number.
     */
    public final RecordKey createKey(final Number id) {
        return toKey(getTable().createRowRef(id));
    }

    public final RecordKey createKey(final RowLike id) {
        // The row is passed to the element's check before its ID becomes a key.
        getElement().check(id);
        return toKey(id);
    }

    public final RecordRef createRef(final Number id) {
        return createRef(this.createKey(id));
    }

    public final RecordRef createRef(final RowLike id) {
        return createRef(this.createKey(id));
    }

    public final RecordRef createRef(final RecordKey key) {
        // A reference pairs this spec's name with the key; the key is not checked against the
        // database.
        return new RecordRef(getSpec().getName(), key);
    }

    public final RowRefLike createRowRefLike(final IRecordRef r) {
        // A keyless reference maps to the table's no-row placeholder instead of failing, unlike
        // createRowRef(IRecordRef), which requires a key.
        getSpec().checkSpec(r);
        final RecordKey key = r.getKey();
        return key == null ? getTable().getNoRow() : createRowRef(key);
    }

    public static final RowRef createRowRef(final SQLElementDirectory dir, final IRecordRef r) {
        // The element is looked up in the directory by the reference's spec name, and that
        // element's IO then checks the spec again.
        return dir.getElementForCode(r.getSpecName()).getRecordIO().createRowRef(r);
    }

    public final RowRef createRowRef(final IRecordRef r) {
        getSpec().checkSpec(r);
        return createRowRef(r.getRequiredKey());
    }

    public final RowRef createRowRef(final RecordKey key) {
        // The key value is cast to Number by getID, so a key built from another value type fails
        // here with a ClassCastException.
        return getTable().createRowRef(getID(key));
    }

    public final RecordPathSQL createPathSQL(final RecordPath path) {
        return new RecordPathSQL(this, path);
    }

    public final RecordStepSQL createStepSQL(final RecordStep step) {
        return new RecordStepSQL(this, step);
    }

    public final RecordStepSQL createStepSQL(final String item) {
        return createStepSQL(getItem(item).createStep());
    }

    public final RecordStepSQL createStepSQL(final RecordIOItemSQL item) {
        // The false flag marks a forward step through the item; createReferentStepSQL passes true
        // for the reverse direction.
        return new RecordStepSQL(this, item, false);
    }

    public final RecordStepSQL createReferentStepSQL(final RecordIOItemSQL item) {
        return new RecordStepSQL(this, item, true);
    }

    public final String pathAsString(final RecordPath p) {
        // An empty path gives an empty string without building a RecordPathSQL.
        if (p.getSteps().isEmpty())
            return "";
        return pathAsString(this.createPathSQL(p));
    }

    public final String pathAsString(final RecordPathSQL p) {
        if (p.getSteps().isEmpty())
            return "";
        // Each step is labelled by the IO reached so far, because asString returns the step's
        // target and the next step is named relative to it. A separator follows every step and the
        // last one is cut off: with steps Customer and Name the builder holds "Customer ▶ Name ▶
        // ", which is trimmed to "Customer ▶ Name". The emptiness check above guarantees that at
        // least one separator exists to remove.
        final StringBuilder res = new StringBuilder(50 * p.getSteps().size());
        RecordIOSQL io = this;
        for (final RecordStepSQL step : p.getSteps()) {
            io = io.asString(res, step);
            res.append(RecordIOSQL.PATH_SEP);
        }
        res.setLength(res.length() - RecordIOSQL.PATH_SEP.length());
        return res.toString();
    }

    /**
     * Separator used in readable paths: a right-pointing triangle with a space on each side.
     */
    static final String PATH_SEP = " \u25B6 ";

    private static final String getItemIndex(final SQLElementDirectory dir, final int itemIndex) {
        // Indexes are stored zero-based but shown one-based through the "itemIndex" translation,
        // so index 0 is displayed as 1.
        return TM.tr(dir.getLocale(), "itemIndex", itemIndex + 1);
    }

    private final RecordIOSQL asString(final StringBuilder builder, final RecordStepSQL stepSQL) {
        final RecordStep step = stepSQL.getRecordStep();
        final boolean referent = step.isReferent();
        final String itemName = step.getItemName();
        final int itemIndex = step.getItemIndex();

        final SQLElementDirectory dir = getElement().getDirectory();
        // A referent step names the owner of the link. A negative index means the whole collection
        // and gives the plural name; otherwise the singular name is followed by the index.
        if (referent) {
            final SQLElementLink foundLink = stepSQL.getItem().getLink();
            // use the name of the referent element rather than the name of its link
            if (itemIndex < 0) {
                builder.append(foundLink.getOwner().getPluralName());
            } else {
                builder.append(foundLink.getOwner().getName().getVariant(Grammar.SINGULAR));
                builder.append(' ');
                builder.append(getItemIndex(dir, itemIndex));
            }
        } else {
            // A forward step uses the translated label of the item on this table; with no label,
            // the raw item name is wrapped in exclamation marks, and an index is appended after
            // another separator.
            final String label = dir.getTranslator().getDescFor(getTable(), itemName).getLabel();
            builder.append(label == null ? "!" + itemName + "!" : label);
            if (itemIndex >= 0) {
                builder.append(PATH_SEP);
                builder.append(getItemIndex(dir, itemIndex));
            }
        }
        // The step's target IO becomes the context for labelling the next step in pathAsString.
        return stepSQL.getTarget();
    }

    public final Record createRecord() {
        // A record without a key, as used for records not yet stored.
        return createRecordWithID(null);
    }

    final Record createRecordWithID(final Number id) {
        // A null id gives a keyless record; otherwise the key wraps the id.
        return new Record(getSpec().getName(), id == null ? null : this.createKey(id));
    }

    private SQLRowValues computeGraph(final SetMap<String, SQLName> items) {
        // For each field path, assurePath reuses or creates the nested rows along the foreign
        // path, and an absent field is added with null so that the fetcher selects it.
        final SQLRowValues vals = new SQLRowValues(this.getTable());
        for (final IFieldPath p : getPaths(items)) {
            final SQLRowValues foreign = vals.assurePath(p.getPath());
            if (!foreign.contains(p.getFieldName())) {
                // the field must be present in the graph, so fill it with null
                foreign.put(p.getFieldName(), null);
            }
        }
        return vals;
    }

    Set<IFieldPath> getPaths(final SetMap<String, SQLName> items) {
        // The map goes from item name to the sub-item names to include; a null or empty set
        // selects the whole item, and a null map selects all items.
        final Set<IFieldPath> res = new HashSet<>();
        // null means all items
        final SetMap<String, SQLName> actualMap = items != null ? items : CollectionUtils.fillMap(new SetMap<String, SQLName>(CollectionMap2.Mode.NULL_MEANS_ALL), getItems().keySet(), null);
        for (final Map.Entry<String, Set<SQLName>> e : actualMap.entrySet()) {
            final String item = e.getKey();
            final Set<SQLName> subItems = e.getValue();
            // An empty set of sub-items counts the same as null and selects the whole item.
            final boolean hasSubItems = subItems != null && subItems.size() > 0;
            final RecordIOItemSQL itemSQL = getItem(item);
            if (itemSQL == null)
                throw new IllegalArgumentException("Not an item : " + item);
            // Only RecordItemSQLPrivate items can be narrowed to sub-items; asking for sub-items
            // of any other item is rejected below.
            final RecordItemSQLPrivate subSQL = itemSQL instanceof RecordItemSQLPrivate ? (RecordItemSQLPrivate) itemSQL : null;
            if (hasSubItems) {
                if (subSQL == null)
                    throw new IllegalArgumentException("Not a subitem : " + item);
                final SetMap<String, SQLName> subMap = new SetMap<>(CollectionMap2.Mode.NULL_MEANS_ALL);
                for (final SQLName n : subItems) {
                    // Each sub-name is split the same way as in fetch. A one-segment name selects
                    // that whole sub-item, and a longer name puts its rest under the first
                    // segment, so a name with first segment lines and rest amount selects the
                    // amount sub-item of lines and nothing else of lines, recursively through the
                    // private item's own getPaths.
                    if (n.getItemCount() == 1) {
                        subMap.put(n.getFirst(), null);
                    } else {
                        subMap.add(n.getFirst(), n.getRest());
                    }
                }
                res.addAll(subSQL.getPaths(subMap));
            } else {
                res.addAll(itemSQL.getPaths());
            }
        }
        return res;
    }

    @Override
    public final RecordSpec getSpec() {
        return this.spec;
    }

    // *** gestion des items

    public final SortedMap<String, RecordIOItemSQL> getItems() {
        // Unmodifiable and sorted by name, which sets the order used for lookups and record
        // filling.
        return this.items;
    }

    public final RecordIOItemSQL getItem(final String name) {
        return this.getItems().get(name);
    }

    public final RecordItemSQLForeign getForeignItem(final String name) {
        // The cast fails if the named item is not an RecordItemSQLForeign.
        return (RecordItemSQLForeign) getItem(name);
    }

    protected void checkTable(final IFieldPath f) {
        // The field path must start on this element's table, otherwise requireSame fails.
        ExceptionUtils.requireSame(this.getTable(), f.getTable(), "Table mismatch");
    }

    public final RecordIOItemSQL getItem(final SQLField f) {
        checkTable(f);
        // Linear scan for the item whose single field equals f; returns null when no item maps
        // exactly that field.
        for (final RecordIOItemSQL i : this.getItems().values()) {
            if (f.equals(i.getSingleField()))
                return i;
        }
        return null;
    }

    public final RecordIOItemSQL getItem(final Set<? extends IFieldPath> fields) {
        fields.forEach(this::checkTable);
        for (final RecordIOItemSQL i : this.getItems().values()) {
            // Matches only an item whose path set is exactly equal to fields, not a superset or
            // subset.
            if (fields.equals(i.getPaths()))
                return i;
        }
        return null;
    }

    public final RecordIOItemSQL getItem(final SQLElementLink link) {
        // The link must be owned by this element before the items are scanned for it.
        ExceptionUtils.requireSame(this.getElement(), link.getOwner(), "Element mismatch");
        for (final RecordIOItemSQL i : this.getItems().values()) {
            if (i.isLink(link))
                return i;
        }
        return null;
    }

    public final RecordIOItemSQL getItem(final RecordStep step) {
        return getItem(step, false);
    }

    private final RecordIOItemSQL getItem(final RecordStep step, final boolean safe) {
        // safe skips the referent and spec-name checks; getReferentItem uses it because its step
        // is a referent whose spec name is the referring element, not this one.
        if (!safe) {
            if (step.isReferent())
                throw new IllegalArgumentException("Not a foreign : " + step);
            if (step.getSpecName() != null) {
                ExceptionUtils.requireEquals(this.getElement().getCode(), step.getSpecName(), "Code mismatch");
            }
        }
        final RecordIOItemSQL res = this.getItem(step.getItemName());
        if (res == null)
            throw new IllegalArgumentException("No item found in " + this + " for " + step);
        return res;
    }

    public final RecordIOItemSQL getReferentItem(final RecordStep step) {
        if (!step.isReferent())
            throw new IllegalArgumentException("Not a referent : " + step);
        // A referent step's spec name identifies the element that holds the link item, so that
        // element's IO is asked for the item.
        final SQLElement refElem = getElement().getDirectory().getElementForCode(step.getSpecName());
        if (refElem == null)
            throw new IllegalStateException("No element for " + step);
        final RecordIOItemSQL res = refElem.getRecordIO().getItem(step, true);
        // Identity comparison: the item must point back to this exact IO, otherwise the step does
        // not lead here.
        if (res.getOwnedIO() != this)
            throw new IllegalArgumentException("No link found to " + this + " through " + step);
        return res;
    }

    // *** table

    private final SQLTable getTable() {
        return getElement().getTable();
    }

    // *** I/O

    // *** fetch

    @Override
    public final Record fetch(final RecordKey key) {
        return fetch(key, null);
    }

    public final Record fetch(final Number id, final Set<String> items) {
        return fetch(this.createKey(id), items);
    }

    @Override
    public final Record fetch(final RecordKey key, final Set<String> items) {
        // Each requested name is parsed. A one-segment name selects the whole item, and a longer
        // one adds its rest as a sub-item of the first segment, which lets computeGraph build a
        // narrower graph. Without items the precomputed full graph is reused.
        final SQLRowValues graph;
        final SetMap<String, SQLName> theItems;
        if (items != null) {
            theItems = new SetMap<>(CollectionMap2.Mode.NULL_MEANS_ALL);
            for (final String item : items) {
                final SQLName itemName = SQLName.parse(item);
                if (itemName.getItemCount() == 1) {
                    theItems.put(itemName.getFirst(), null);
                } else {
                    theItems.add(itemName.getFirst(), itemName.getRest());
                }
            }
            graph = this.computeGraph(theItems);
        } else {
            graph = this.graph;
            theItems = null;
        }
        final SQLRowValuesListFetcher fetcher = SQLRowValuesListFetcher.create(graph, true);
        // The caller's key is passed so the record keeps it rather than deriving one from the row;
        // cross-references and nullIfUnknown are both on.
        final Record res = rowToRecord(fetchOne(fetcher, key), key, true, true, null);
        // Only checked with assertions enabled: the record's top-level items must be exactly the
        // requested ones.
        assert theItems == null || res.getItems().keySet().equals(theItems.keySet()) : "Items mismatch";
        return res;
    }

    private final SQLRowValues fetchOne(final SQLRowValuesListFetcher fetcher, final RecordKey key) {
        return fetcher.fetchOne(getID(key));
    }

    // *** unfetch

    public final Record rowToRecord(final SQLRowValues row) {
        return rowToRecord(row, null);
    }

    public final Record rowToRecord(final SQLRowValues row, final RowToRecordListener l) {
        // Uses the default cross-reference setting, and unknown values become null.
        return rowToRecord(row, DEFAULT_CROSS_REFS, true, l);
    }

    protected final Record rowToRecord(final SQLRowValues row, final boolean crossReferences, final boolean nullIfUnknown, final RowToRecordListener l) {
        return rowToRecord(row, null, crossReferences, nullIfUnknown, l);
    }

    private Record rowToRecord(final SQLRowValues row, final RecordKey key, final boolean crossReferences, final boolean nullIfUnknown, final RowToRecordListener l) {
        // A null row converts to null. An explicit key takes priority; otherwise the key comes
        // from the row's primary key when it has one, and a row without a primary key gives a
        // keyless record.
        if (row == null)
            return null;
        getElement().check(row);
        final RecordKey theKey;
        if (key == null && row.hasPK()) {
            theKey = toKey(row);
        } else {
            theKey = key;
        }
        final Record res = new Record(getSpec().getName(), theKey);
        // The listener sees the record right after creation, before any item is filled, and again
        // after the times are set.
        if (l != null)
            l.recordCreated(res, row);

        for (final Map.Entry<String, RecordIOItemSQL> e : getItems().entrySet()) {
            e.getValue().fillRecord(row, res, crossReferences, nullIfUnknown, l);
        }
        // and don't miss this field, it's part of the standard fields
        res.setCreationTime(toInstant(row::getCreationDateTime));
        res.setModificationTime(toInstant(row::getModificationDateTime));
        if (l != null)
            l.recordFilled(res, row);
        return res;
    }

    private static final Instant toInstant(final Supplier<OffsetDateTime> timeSupplier) {
        // A row without the creation or modification field raises MissingFieldException, which is
        // swallowed so the time stays null instead of failing the conversion.
        OffsetDateTime time = null;
        try {
            time = timeSupplier.get();
        } catch (SQLRowAccessor.MissingFieldException e) {
        }
        return time == null ? null : time.toInstant();
    }

    /**
     * Holds the result of rowToRecordWithPlaceHolderKeys: the record, the rows that received
     * virtual IDs, the row behind each created record, and the next unused virtual ID.
     */
    public static final class RowToRecordResult {
        private final Record res;
        private final Map<RowRef, SQLRowValues> newRows;
        private final Map<Record, SQLRowValues> rowsByRecord;
        private final int nextVirtualID;

        private RowToRecordResult(final Record res, final Map<RowRef, SQLRowValues> newRows, final Map<Record, SQLRowValues> rowsByRecord, final int nextVirtualID) {
            super();
            this.res = Objects.requireNonNull(res);
            // An empty map of new rows is replaced by the shared empty map.
            this.newRows = newRows.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(newRows);
            // Keyed by Record identity, as filled by an IdentityHashMap in
            // rowToRecordWithPlaceHolderKeys.
            this.rowsByRecord = Collections.unmodifiableMap(rowsByRecord);
            this.nextVirtualID = nextVirtualID;
        }

        public final Record getRecord() {
            return this.res;
        }

        /**
         * New rows created in replacement of multi-referenced rows.
         * 
         * @return the map, from temporary ID to the original row, empty if none.
         */
        public final Map<RowRef, SQLRowValues> getNewRows() {
            return this.newRows;
        }

        public final Map<Record, SQLRowValues> getRowsByRecord() {
            return this.rowsByRecord;
        }

        /**
         * Seed minus the number of IDs handed out: with seed -10 and two shared rows, -10 and -11
         * are used and this returns -12, which can seed a later call so its IDs do not clash.
         */
        public final int getNextVirtualID() {
            return this.nextVirtualID;
        }
    }

    /**
     * Convert the passed rows, replacing multi-referenced rows by new copies with IDs set.
     * 
     * @param row the rows to convert, e.g. a directory and two restaurants having the same directory.
     * @return the resulting conversion.
     */
    public final RowToRecordResult rowToRecordWithPlaceHolderKeys(final SQLRowValues row) {
        return rowToRecordWithPlaceHolderKeys(row, VIRTUAL_ID_START);
    }

    /**
     * Negative because the method rejects any non-negative seed as a valid ID.
     */
    public static final int VIRTUAL_ID_START = -10;

    /**
     * Convert the passed rows, replacing multi-referenced rows by new copies with IDs set.
     * 
     * @param row the rows to convert, e.g. a directory and two restaurants having the same directory.
     * @param virtualIDSeed where to start when allocating virtual IDs, must be negative.
     * @return the resulting conversion.
     */
    public final RowToRecordResult rowToRecordWithPlaceHolderKeys(final SQLRowValues row, final int virtualIDSeed) {
        if (virtualIDSeed >= 0)
            throw new IllegalArgumentException("Valid ID : " + virtualIDSeed);
        final Set<SQLRowValues> multiReferenced;
        // A single-row graph cannot have a shared row, so the scan is skipped.
        if (row.getGraphSize() > 1) {
            multiReferenced = new IdentityHashSet<>();
            for (final SQLRowValues r : row.getGraphItems()) {
                // A row without an ID that is referenced more than once, counting referents over
                // all its referencing fields, would otherwise become separate records; rows are
                // tracked by instance.
                if (!r.hasID() && r.getReferentsMap().allValues().size() > 1) {
                    multiReferenced.add(r);
                }
            }
        } else {
            multiReferenced = Collections.emptySet();
        }
        final Record afterRecord;
        final Map<Record, SQLRowValues> map = new IdentityHashMap<>();
        int virtualID = virtualIDSeed;
        final Map<RowRef, SQLRowValues> virtualRows;
        if (!multiReferenced.isEmpty()) {
            // deep copy disposes us from cloning intermediate nodes
            final Map<SQLRowValues, SQLRowValues> copyMap = row.getGraph().deepCopy(false);
            final Map<SQLRowValues, SQLRowValues> copy2orig = new IdentityHashMap<>();
            virtualRows = new HashMap<>();
            for (final Map.Entry<SQLRowValues, SQLRowValues> e : copyMap.entrySet()) {
                final SQLRowValues source = e.getKey();
                final SQLRowValues copied = e.getValue();
                // The reverse map lets the listener report the original row instead of the copy.
                copy2orig.put(copied, source);
                if (multiReferenced.contains(source)) {
                    // set ID otherwise we won't share the same record
                    copied.setID(virtualID--);
                    virtualRows.put(copied.getRequiredRef(), source);
                }
            }
            // the copied row has IDs, so the conversion returns the same raw record for all same rows
            final Record temp = rowToRecord(copyMap.get(row), (r, copied) -> map.put(r, copy2orig.get(copied)));
            afterRecord = temp;
        } else {
            virtualRows = Collections.emptyMap();
            // With no shared rows the input is converted directly, every record maps to its own
            // row, and the next virtual ID stays equal to the seed.
            afterRecord = rowToRecord(row, map::put);
        }
        return new RowToRecordResult(afterRecord, virtualRows, map, virtualID);
    }

    // *** fill

    public final SQLRowValues recordToRow(Record r, boolean allowPartial) {
        return recordToRow(r, DEFAULT_CROSS_REFS, null, allowPartial);
    }

    protected final SQLRowValues recordToRow(Record r, boolean crossReferences, SQLRowValues filledGraph, boolean allowPartial) {
        // may throw IAE
        final Map<String, Set<RecordItemSpec.Problem>> checkRes = getSpec().check(r, allowPartial);
        if (!checkRes.isEmpty())
            throw new IllegalArgumentException("Invalid record : " + checkRes);
        return recordToRowNoCheck(r, crossReferences, filledGraph);
    }

    public final SQLRowValues recordToRowNoCheck(Record r, boolean crossReferences, SQLRowValues filledGraph) {
        // The record's key, if any, becomes the row ID; each record item then writes into the row
        // through its SQL mapping. Times are written only when the record has them and the table
        // has the matching field.
        final SQLRowValues res = new SQLRowValues(getTable());
        if (r.getKey() != null)
            res.setID(getID(r.getKey()));
        for (final Map.Entry<String, Object> e : r.getItems().entrySet()) {
            final RecordIOItemSQL itemSQL = getItem(e.getKey());
            itemSQL.fillRow(r, crossReferences, filledGraph, res);
        }
        setMDTime(res, r.getCreationTime(), res.getTable().getCreationDateField());
        setMDTime(res, r.getModificationTime(), res.getTable().getModifDateField());
        return res;
    }

    private final void setMDTime(final SQLRowValues res, final Instant t, final SQLField f) {
        // A null time or a table without that field leaves the row unchanged.
        if (t != null) {
            if (f != null) {
                res.put(f, t);
            }
        }
    }

    // *** store

    @Override
    public final Record insert(Record r) throws IOException {
        final SQLRowValues graph;
        try {
            // Requires a complete record with cross-references off; an invalid record raises
            // IllegalArgumentException, which is not wrapped in IOException.
            graph = recordToRow(r, false, null, false);
            return insert(graph);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    private final Record insert(final SQLRowValues graph) throws SQLException {
        final ChangeScript.ScriptStoreResult storeRes = getElement().insert(graph);
        // use the stored values instead of fetching them again
        return rowToRecord(storeRes.getStoredValues(null), false, false, null);
    }

    /**
     * Partial records are allowed, so only the items present are written; a keyless record is
     * rejected first, and any failure of the element's update is wrapped in IOException.
     */
    @Override
    public final Record update(Record r) throws IOException {
        if (r.getKey() == null)
            throw new IllegalArgumentException("No key");
        final SQLRowValues newValues = recordToRow(r, false, null, true);
        try {
            return rowToRecord(getElement().updateWithKnown(newValues).getStoredValues());
        } catch (final Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public final Record copy(final RecordKey key) throws IOException {
        return copy(key, false);
    }

    @Override
    public Record copy(final RecordKey key, boolean forceFull) throws IOException {
        try {
            // The element's own fetcher loads the whole row graph, not just the item paths, so
            // createCopy receives every field; the copy then goes through the same insert path as
            // a new record.
            final SQLRowValuesListFetcher fetcher = getElement().createFetcher();
            // don't use fetch() since it takes items paths and here we need the full graph
            SQLRowValues source = fetchOne(fetcher, key);
            return insert(getElement().createCopy(source, forceFull, null));
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void delete(final RecordKey key) throws IOException {
        try {
            // Any SQLException from archiving is wrapped in IOException.
            this.delete(getID(key));
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    public void delete(final Number id) throws SQLException {
        // archive rather than remove the row
        getElement().archive(id.intValue());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " for " + getElement();
    }

    // *** helper

    public static final Number getID(final RecordKey key) {
        // Keys made by toKey hold a Number; any other value type fails this cast.
        return (Number) key.getValue();
    }

    public static final Number getID(final Record r) {
        final RecordKey key = r.getKey();
        // A keyless record gives a null ID instead of failing.
        return key == null ? null : getID(key);
    }

    public static final RecordKey toKey(final RowLike r) {
        // Requires the row to have an ID; its value becomes the key.
        return toKey(r.getRequiredID());
    }

    static final RecordKey toKey(final Number id) {
        return new RecordKey(id);
    }
}
