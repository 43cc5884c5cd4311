/*
 * Gathers rows reachable from SQL elements into an export structure, writes it through a shared
 * Gson setup, and reads its sections back from parsed JSON. Callers register rows with add,
 * addAssociation, addRowsToFetchAndChild or findRows, which fill three pieces of shared state:
 * toFetch, associationRows and childrenIDs. fetch() then reads the column values of every pending
 * row inside SQLUtils.executeAtomic and returns a map with codes, record specs, rows,
 * associations, children, undefined IDs and an optional import date. The static getters decode
 * those same sections, keyed by the quoted table name, from a parsed JsonObject.
 */
package org.dordanex.sql.offline;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.dordanex.record.spec.RecordItemSpec;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.RowLike;
import org.dordanex.sql.model.RowRefLike;
import org.dordanex.sql.model.SQLName;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLRowAccessor;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValuesListFetcher;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.TableRef;
import org.dordanex.sql.model.Where;
import org.dordanex.sql.model.graph.FKPath;
import org.dordanex.sql.model.graph.IPath;
import org.dordanex.sql.model.graph.Step;
import org.dordanex.sql.users.UserCommonSQLElement;
import org.dordanex.sql.utils.SQLUtils;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.SetMap;
import org.dordanex.utils.cc.IncludeExclude;
import org.dordanex.utils.io.GSONUtils;

public class ToJSON {

    /**
     * Its value sets keep insertion order, so the child IDs under each parent ID come out in the
     * order addChild recorded them.
     */
    public static final class LinkedSetMap extends SetMap<Integer, Integer> {

        @Override
        public Set<Integer> createCollection(Collection<? extends Integer> v) {
            return new LinkedHashSet<>(v);
        }

    }

    /**
     * Pretty-printed and shared by all static readers, so decoding uses the same SQLName and time
     * adapters as encoding.
     */
    private static final Gson DEFAULT_GSON = createBuilder(true).create();

    public static Gson getDefaultGson() {
        return DEFAULT_GSON;
    }

    /**
     * Millisecond precision with an ISO offset, for example 2000-01-31T12:05:09.123+01:00.
     */
    public static final String getDateFormat() {
        return "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    }

    /**
     * serializeNulls keeps null column values as explicit JSON nulls. A SQLRow becomes the map of
     * all its values, SQLName and SQLTable become the quoted name string, and a RecordItemSpec
     * becomes a small map that omits a null referenced spec and empty valid properties.
     */
    public static final GsonBuilder createBuilder(boolean prettyPrint) {
        GsonBuilder res = new GsonBuilder().serializeNulls()
                .registerTypeAdapter(SQLRow.class, new JsonSerializer<SQLRow>() {
                    @Override
                    public JsonElement serialize(SQLRow r, Type t, JsonSerializationContext ctxt) {
                        return ctxt.serialize(r.getAbsolutelyAll());
                    }
                })
                .registerTypeAdapter(SQLName.class, new TypeAdapter<SQLName>() {
                    @Override
                    public void write(JsonWriter out, SQLName value) throws IOException {
                        out.value(value.quote());
                    }

                    @Override
                    public SQLName read(JsonReader in) throws IOException {
                        return SQLName.parse(in.nextString());
                    }
                })
                .setDateFormat(getDateFormat());
        GSONUtils.registerTimeAdapters(res);
        res.registerTypeAdapter(SQLTable.class, new JsonSerializer<SQLTable>() {
            @Override
            public JsonElement serialize(SQLTable r, Type t, JsonSerializationContext ctxt) {
                return ctxt.serialize(r.getSQLName());
            }
        });
        res.registerTypeAdapter(RecordItemSpec.class, new JsonSerializer<RecordItemSpec>() {
            @Override
            public JsonElement serialize(RecordItemSpec itemSpec, Type t, JsonSerializationContext ctxt) {
                // At most three entries are put, so a capacity of 4 suffices.
                final Map<String, Object> recordItem = CollectionUtils.newHashMap(4);
                recordItem.put("type", itemSpec.getType().name());
                if (itemSpec.getReferencedSpec() != null)
                    recordItem.put("referencedSpec", itemSpec.getReferencedSpec());
                if (!itemSpec.getValidProperties().isEmpty())
                    recordItem.put("validProps", itemSpec.getValidProperties());
                return ctxt.serialize(recordItem);
            }
        });
        // Because SQLName keys serialize to plain strings, Gson still writes these maps as JSON
        // objects, but keyed by the adapter's quoted name instead of toString(); contains() relies
        // on that key form.
        res.enableComplexMapKeySerialization();
        if (prettyPrint)
            res.setPrettyPrinting();
        return res;
    }

    /**
     * Mirrors the "rows" section written by fetch: table name, then row ID, then column name to
     * value.
     */
    private static final TypeToken<Map<SQLName, Map<Integer, Map<String, Object>>>> ROWS_TYPE = new TypeToken<Map<SQLName, Map<Integer, Map<String, Object>>>>() {
    };
    /**
     * Mirrors childrenIDs: parent table, child table, parent ID, then the ordered child IDs.
     */
    private static final TypeToken<Map<SQLName, Map<SQLName, Map<Integer, List<Integer>>>>> CHILDREN_TYPE = new TypeToken<Map<SQLName, Map<SQLName, Map<Integer, List<Integer>>>>>() {
    };
    private static final TypeToken<Map<SQLName, Set<Integer>>> ASSOCIATION_ROWS_TYPE = new TypeToken<Map<SQLName, Set<Integer>>>() {
    };

    public static Map<SQLName, Map<Integer, Map<String, Object>>> getRows(JsonObject parsed) {
        return GSONUtils.fromJson(getDefaultGson(), parsed.get("rows"), ROWS_TYPE);
    }

    public static Map<SQLName, Map<SQLName, Map<Integer, List<Integer>>>> getChildren(JsonObject parsed) {
        return GSONUtils.fromJson(getDefaultGson(), parsed.get("children"), CHILDREN_TYPE);
    }

    private static final String ASSOCIATION_ROWS_KEY = "associationRows";
    @Deprecated
    public static final String EXPORT_DATE_KEY = "exportDate";
    public static final String IMPORT_DATE_KEY = "importDate";

    public static Map<SQLName, Set<Integer>> getAssociationRows(JsonObject parsed) {
        return getIDsByName(parsed, ASSOCIATION_ROWS_KEY, true);
    }

    /**
     * Reads any section shaped as table name to ID set. When the decoded result is null and
     * nullMeansEmpty is set, an immutable empty map is returned instead.
     */
    public static Map<SQLName, Set<Integer>> getIDsByName(JsonObject parsed, String key, boolean nullMeansEmpty) {
        final Map<SQLName, Set<Integer>> res = GSONUtils.fromJson(getDefaultGson(), parsed.get(key),
                ASSOCIATION_ROWS_TYPE);
        return nullMeansEmpty && res == null ? Collections.<SQLName, Set<Integer>>emptyMap() : res;
    }

    /**
     * Looks up the quoted table name and the ID's decimal string, the same keys the serializer
     * produced for the rows map.
     */
    public static boolean contains(JsonObject parsed, SQLName tableName, Integer id) {
        final JsonObject rows = parsed.getAsJsonObject("rows");
        final JsonObject tableRows = rows.getAsJsonObject(tableName.quote());
        if (tableRows != null) {
            return tableRows.get(id.toString()) != null;
        } else
            return false;
    }

    /**
     * Orders names by their quoted form so every TreeMap keyed by SQLName iterates in a stable
     * order; two names with the same quoted form count as one key.
     */
    private static final Comparator<SQLName> SQLNAME_COMP = new Comparator<SQLName>() {
        @Override
        public int compare(SQLName o1, SQLName o2) {
            return o1.quote().compareTo(o2.quote());
        }

    };

    /**
     * The name is relative to root; name2Table resolves such a name back through the same root.
     */
    public static final SQLName table2Name(final SQLTable t, final DBRoot root) {
        return t.getContextualSQLName(root);
    }

    public static final SQLTable name2Table(final SQLName name, final DBRoot root) {
        return root.getDesc(name, SQLTable.class);
    }

    public static OffsetDateTime getOffsetDateTime(final JsonElement json) {
        return getDefaultGson().fromJson(json, OffsetDateTime.class);
    }

    /**
     * Element lookups for tables, their links and their codes all go through this directory.
     */
    private final SQLElementDirectory dir;
    private final DBRoot root;
    /**
     * Tables this matcher includes are the ones skipped; see isIgnored.
     */
    private final IncludeExclude<SQLTable> toIgnore;
    private ExportDateStore exportDateStore;
    /**
     * Table to IDs of every row to export, whether reached directly or only as an association
     * target.
     */
    private final SetMap<SQLTable, Integer> toFetch;
    /**
     * The subset of toFetch reached only through association links and never added as a full row.
     */
    private final SetMap<SQLTable, Integer> associationRows;
    /**
     * Parent table to child table to parent ID to child IDs, sorted by quoted table name at both
     * levels.
     */
    private final Map<SQLName, Map<SQLName, SetMap<Integer, Integer>>> childrenIDs;

    public ToJSON(SQLElementDirectory dir, final DBRoot root) {
        this(dir, root, IncludeExclude.<SQLTable>getEmpty());
    }

    public ToJSON(SQLElementDirectory dir, final DBRoot root, final IncludeExclude<SQLTable> toIgnore) {
        this.dir = dir;
        this.root = root;
        this.toIgnore = toIgnore;
        this.exportDateStore = null;
        this.toFetch = new SetMap<>();
        this.childrenIDs = new TreeMap<>(SQLNAME_COMP);

        this.associationRows = new SetMap<>();
    }

    public final SQLElementDirectory getDirectory() {
        return this.dir;
    }

    public final DBRoot getRoot() {
        return this.root;
    }

    public final boolean isIgnored(final SQLTable t) {
        return this.toIgnore.isIncluded(t);
    }

    public final ExportDateStore getExportDateStore() {
        return this.exportDateStore;
    }

    public final void setExportDateStore(ExportDateStore exportDateStore) {
        this.exportDateStore = exportDateStore;
    }

    public final boolean add(final RowLike r) {
        return this.addRowToFetch(r, false);
    }

    public final boolean addAssociation(final RowLike r) {
        return this.addRowToFetch(r, true);
    }

    /**
     * Negative IDs are rejected. Returns false only for an ignored table, and true even when the
     * row was already pending. A plain add removes the row from associationRows, while an
     * association add records it only when newly added. So add(r) then addAssociation(r) leaves r
     * out of associationRows, and addAssociation(r) then add(r) removes it.
     */
    public final boolean addRowToFetch(final RowLike r, final boolean association) {
        final int id = r.getRequiredID().intValue();
        if (id < 0) {
            throw new IllegalStateException("Invalid ID");
        }

        if (this.isIgnored(r.getTable())) {
            return false;
        } else {
            final boolean added = this.toFetch.add(r.getTable(), id);
            if (!association) {
                this.associationRows.removeOne(r.getTable(), id);
            } else if (added) {
                this.associationRows.add(r.getTable(), id);
            }
            return true;
        }
    }

    public final SQLName getSQLName(final SQLRowAccessor r) {
        return this.getSQLName(r.getTable());
    }

    public final SQLName getSQLName(final SQLTable t) {
        return table2Name(t, this.root);
    }

    /**
     * The nested maps are created on first use. The assertion flags the same parent and child pair
     * being recorded twice.
     */
    public final void addChild(final SQLRowAccessor parent, final SQLRowAccessor child) {
        final SQLName parentTableName = this.getSQLName(parent);
        final SQLName childTableName = this.getSQLName(child);
        // add the table if not present
        Map<SQLName, SetMap<Integer, Integer>> tableMap = this.childrenIDs.get(parentTableName);
        if (tableMap == null) {
            tableMap = new TreeMap<>(SQLNAME_COMP);
            this.childrenIDs.put(parentTableName, tableMap);
        }

        SetMap<Integer, Integer> idsMap = tableMap.get(childTableName);
        if (idsMap == null) {
            idsMap = new LinkedSetMap();
            tableMap.put(childTableName, idsMap);
        }

        final boolean added = idsMap.add(parent.getID(), child.getID());
        assert added : "same child multiple times";
    }

    // create desc graph from rootElem
    protected final SQLRowValues createDescGraph(Class<? extends SQLElement> rootElem) {
        // Returns null when the directory has no element for that class; otherwise every
        // descendant is followed, since the empty stop set excludes nothing.
        final SQLElement element = this.getDirectory().getElement(rootElem);
        if (element == null)
            return null;
        else
            return createDescGraph(element, Collections.<SQLTable>emptySet());
    }

    public static final SQLRowValues createLeafGraph(SQLElement rootElem) {
        return createDescGraph(rootElem, null);
    }

    /**
     * Expands the graph breadth-first: each pass attaches a key-only graph for every children link
     * of the current level's tables, and the newly attached rows form the next level. A null
     * stopTables attaches no child at all, leaving only the root element's graph, which is what
     * createLeafGraph asks for.
     */
    public static final SQLRowValues createDescGraph(SQLElement rootElem, Set<SQLTable> stopTables) {
        final SQLRowValues rootVals = rootElem.createGraph(SQLTable.VirtualFields.KEYS);
        List<SQLRowValues> currentVals = new ArrayList<>();
        currentVals.add(rootVals);
        while (!currentVals.isEmpty()) {
            List<SQLRowValues> nextVals = new ArrayList<SQLRowValues>();
            for (final SQLRowValues curr : currentVals) {
                for (final SQLElementLink childLink : rootElem.getDirectory().getElement(curr.getTable())
                        .getChildrenLinks()) {
                    if (stopTables != null && !stopTables.contains(childLink.getChild().getTable())) {
                        final SQLRowValues child = curr.put(childLink.getPathToChild(), true,
                                childLink.getChild().createGraph(SQLTable.VirtualFields.KEYS));
                        nextVals.add(child);
                    }
                }
            }
            currentVals = nextVals;
        }
        return rootVals;
    }

    /**
     * With a null root, every row of the graph's table is fetched together with its descendants;
     * otherwise only the row whose key equals root's ID. The descendant restrictions must be
     * installed before fetch runs. Each item of each fetched graph is then registered with its
     * children and associations.
     */
    protected final void addRowsToFetchAndChild(final SQLRowValues graphToFetch, final SQLRowAccessor root) {
        if (root != null && graphToFetch.getTable() != root.getTable())
            throw new IllegalArgumentException("Table mismatch");
        final Where w = root == null ? null : new Where(graphToFetch.getTable().getKey(), "=", root.getIDNumber());
        final SQLRowValuesListFetcher fetcher = SQLRowValuesListFetcher.create(graphToFetch);
        this.addWhereToDesc(fetcher, new FKPath(graphToFetch.getTable()), graphToFetch);
        final List<SQLRowValues> rootsAndDesc = fetcher.fetch(w);
        for (final SQLRowValues rootAndDesc : rootsAndDesc) {
            for (final SQLRowValues v : rootAndDesc.getGraphItems()) {
                this.addChildrenAndAssociations(v);
            }
        }
    }

    /**
     * Walks graphToFetch along the path p, which must end at the node's table. For every fetcher
     * grafted at p, it appends a selection step that ANDs the element's combo request wheres onto
     * the table reached by following graftToDesc. It then recurses into each child node with p
     * extended by that child link's path.
     */
    protected final void addWhereToDesc(final SQLRowValuesListFetcher f, final FKPath p,
                                        final SQLRowValues graphToFetch) {
        assert graphToFetch.getTable() == p.getLast();
        final SQLElement elem = this.getDirectory().getElement(p.getLast());
        // first add where in distant
        for (final Map.Entry<IPath<?>, List<SQLRowValuesListFetcher>> e : f.getFetchers(p).entrySet()) {
            final IPath<?> graftPath = e.getKey();
            // closure var
            final FKPath graftToDesc = p.subPath(graftPath.length());
            for (final SQLRowValuesListFetcher descFetcher : e.getValue()) {
                descFetcher.appendSelTransf(input -> {
                    final TableRef refT = input.followPath(graftToDesc);
                    input.andWhere(Where.and(elem.getComboRequestWheres(refT).values()));
                    return input;
                });
            }
        }

        // then add where to desc
        for (final SQLElementLink childLink : elem.getChildrenLinks()) {
            final FKPath descP = p.append(childLink.getPathToChild());
            for (final SQLRowValues child : graphToFetch.getDistantRows(childLink.getPathToChild())) {
                this.addWhereToDesc(f, descP, child);
            }
        }
    }

    // v is a row in the graph that was fetched by others functions
    protected final void addChildrenAndAssociations(final SQLRowValues v) {
        // Returns before registering any link when add refuses the row, so ignored tables
        // contribute no associations or children.
        final SQLElement elem = this.getDirectory().getElement(v.getTable());
        if (!this.add(v))
            return;
        for (final SQLElementLink assoc : elem.getOwnedLinks().getByType(SQLElementLink.LinkType.ASSOCIATION)) {
            if (this.isIgnored(assoc.getOwned().getTable()))
                continue;
            // An association path must end on a foreign-key step; the rows just before that step
            // hold the reference.
            final Step lastStep = assoc.getPath().getStep(-1);
            if (!lastStep.isForeign())
                throw new IllegalStateException();
            for (final SQLRowValues withForeign : v.getDistantRows(assoc.getPath().minusLast())) {
                final RowRefLike assocR = withForeign.getForeignRowRef(lastStep.getSingleField().getName());
                // Only a reference to exactly one row is queued as an association.
                if (assocR.isOne()) {
                    this.addAssociation(assocR);
                }
            }
        }
        // Every descendant row directly below v through a children link is recorded under v.
        for (final SQLElementLink childLink : elem.getChildrenLinks()) {
            for (final SQLRowValues child : v.getDistantRows(childLink.getPathToChild())) {
                this.addChild(v, child);
            }
        }
    }

    // add the rows matching the global private where of each element to fetch
    protected final void addGlobalPrivates() {
        // Iterates a snapshot because addChildrenAndAssociations adds to toFetch during the loop.
        // Tables added along the way are not scanned for their own global private rows in this
        // pass.
        for (final Map.Entry<SQLTable, Set<Integer>> e : new ArrayList<>(this.toFetch.entrySet())) {
            final SQLElement elem = this.getDirectory().getElement(e.getKey());
            final Where globalPrivateWhere = elem.getGlobalPrivateWhere();
            if (globalPrivateWhere != null) {
                final SQLRowValuesListFetcher fetcher = elem.createFetcher(elem.createGraph(SQLTable.VirtualFields.KEYS));
                for (final SQLRowValues globalPrivate : fetcher.fetch(globalPrivateWhere)) {
                    for (final SQLRowValues v : globalPrivate.getGraphItems()) {
                        this.addChildrenAndAssociations(v);
                    }
                }

            }
        }
    }

    /**
     * Returns this so the call can be chained before fetch().
     */
    public ToJSON findRows() {
        this.addGlobalPrivates();
        return this;
    }

    public final Map<String, Object> fetch() throws SQLException {
        // The user element's table is dropped from toFetch, so its rows are never fetched even
        // when reached through links. This changes the instance's state.
        final SQLElement userElem = this.dir.getElementOfClass(UserCommonSQLElement.class,
                SQLElementDirectory.InClassHierarchy.REQUIRE_UNIQUE);
        if (userElem != null)
            this.toFetch.remove(userElem.getTable());

        final Map<SQLName, Integer> undefIDs = new TreeMap<>(SQLNAME_COMP);
        final Map<SQLName, String> codes = new TreeMap<>(SQLNAME_COMP);
        // Keyed by element code; two tables sharing a code would keep only the last table's item
        // specs.
        final Map<String, Map<String, RecordItemSpec>> recordItemSpecs = CollectionUtils.newHashMap(toFetch.size());

        for (final SQLTable tToFetch : this.toFetch.keySet()) {
            final SQLName sqlName = this.getSQLName(tToFetch);
            undefIDs.put(sqlName, tToFetch.getUndefinedID());
            final SQLElement elem = this.dir.getElement(tToFetch);
            codes.put(sqlName, elem.getCode());

            recordItemSpecs.put(elem.getCode(), elem.getRecordSpec().getItems());
        }

        final Map<SQLName, Map<Integer, SQLRow>> rows = new TreeMap<>(SQLNAME_COMP);
        // The optional modified date and all the row reads happen inside the same
        // SQLUtils.executeAtomic call, so the date belongs to the same database call as the rows.
        final OffsetDateTime modifiedDate = SQLUtils.executeAtomic(this.dir.getSystemRoot().getDataSource(), ds -> {
            final OffsetDateTime res;
            // Without an ExportDateStore no date is read and the result has no import date. With a
            // store, a null date aborts the whole fetch.
            if (ToJSON.this.getExportDateStore() == null)
                res = null;
            else
                res = Objects.requireNonNull(ToJSON.this.getExportDateStore().fetchModifiedDate(),
                        "Missing modified date");

            for (final Map.Entry<SQLTable, Set<Integer>> e : ToJSON.this.toFetch.entrySet()) {
                final SQLTable tToFetch = e.getKey();
                final Set<Integer> ids = e.getValue();
                // Keeps rows in the order the fetcher returned them; IDs that no longer exist are
                // simply absent from byID.
                final Map<Integer, SQLRow> byID = new LinkedHashMap<>();
                final SQLRowValuesListFetcher fetcher = SQLRowValuesListFetcher
                        .create(new SQLRowValues(tToFetch).putNulls(ToJSON.this.getFieldsToFetch(tToFetch)));
                // Selects only the pending IDs of this table, each with the columns chosen by
                // getFieldsToFetch.
                for (final SQLRowValues v : fetcher.fetch(fetcher.getIDsWhere(ids))) {
                    byID.put(v.getID(), v.asRow());
                }
                rows.put(getSQLName(tToFetch), byID);
            }
            return res;
        });
        final Map<SQLName, Set<Integer>> associations = new HashMap<>();
        // The association sets are converted from tables to their contextual names for the output.
        for (final Map.Entry<SQLTable, Set<Integer>> e : this.associationRows.entrySet()) {
            associations.put(this.getSQLName(e.getKey()), e.getValue());
        }

        final Map<String, Object> res = new HashMap<>();
        res.put("codes", codes);
        res.put("recordItemSpecs", recordItemSpecs);
        res.put("rows", rows);
        res.put(ASSOCIATION_ROWS_KEY, associations);
        // The live childrenIDs map is put as is, so later addChild calls also change the returned
        // structure.
        res.put("children", this.childrenIDs);
        res.put("undefinedIDs", undefIDs);
        if (modifiedDate != null)
            res.put(IMPORT_DATE_KEY, modifiedDate);
        return res;
    }

    /**
     * The fields to fetch, by default the content fields of the table.
     *
     * @param t table to fetch.
     * @return the field names.
     */
    protected Set<String> getFieldsToFetch(SQLTable t) {
        return t.getFieldsNames(SQLTable.VirtualFields.CONTENT);
    }

}
