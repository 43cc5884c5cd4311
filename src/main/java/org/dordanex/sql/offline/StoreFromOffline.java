/*
 * Applies rows edited offline, keyed by table name and row ID, to the database. The constructor
 * resolves every table name to its element. Before execute, callers may call replaceIDs,
 * excludeIDs and patch to rewrite or trim that input. execute sorts each row into insertion,
 * modification, archival or ignored, builds SQLRowValues graphs, hangs private and join rows under
 * their owners, then stores, archives and reorders inside one SQLUtils.executeAtomic call.
 * Negative IDs are virtual: VirtualIDs maps each inserted row's virtual ID to the real ID the
 * database gives it, so foreign keys to it can be resolved, and execute returns that map.
 */
package org.dordanex.sql.offline;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dordanex.sql.Configuration;
import org.dordanex.sql.element.JoinSQLElement;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.element.SQLElementLink.LinkType;
import org.dordanex.sql.element.script.ArchiveScript;
import org.dordanex.sql.element.script.IScriptStoreResult;
import org.dordanex.sql.element.script.InsertScript;
import org.dordanex.sql.element.script.TreesOfSQLRows;
import org.dordanex.sql.element.script.UpdateIndex;
import org.dordanex.sql.element.script.UpdateScript;
import org.dordanex.sql.element.script.UpdateScript.RowModifType;
import org.dordanex.sql.model.ConnectionHandlerNoSetup;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.DBStructureItemNotFound;
import org.dordanex.sql.model.RowRef;
import org.dordanex.sql.model.SQLDataSource;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLName;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValues.ForeignCopyMode;
import org.dordanex.sql.model.SQLRowValues.ItemsMode;
import org.dordanex.sql.model.SQLRowValuesListFetcher;
import org.dordanex.sql.model.SQLSelect.LockStrength;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.SQLTable.FieldGroup;
import org.dordanex.sql.model.SQLTable.VirtualFields;
import org.dordanex.sql.model.graph.Link;
import org.dordanex.sql.model.graph.SQLKey;
import org.dordanex.sql.model.graph.Step;
import org.dordanex.sql.users.User;
import org.dordanex.sql.utils.SQLUtils;
import org.dordanex.sql.view.list.MoveQueue;
import org.dordanex.utils.CollectionMap2.Mode;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ExceptionUtils;
import org.dordanex.utils.ListMap;
import org.dordanex.utils.NumberUtils;
import org.dordanex.utils.SetMap;
import org.dordanex.utils.StringUtils;
import org.dordanex.utils.Tuple3;
import org.dordanex.utils.Value;
import org.dordanex.utils.cc.CustomEquals;
import org.dordanex.utils.cc.IncludeExclude;
import org.dordanex.utils.convertor.NumberConvertor;
import org.dordanex.utils.io.GSONUtils;

public class StoreFromOffline {
    public static final Logger LOGGER = Logger.getLogger(StoreFromOffline.class.getName());

    public static final String IGNORE_SCHEMA_FALLBACK_PROPNAME = "nameToSQLElement.ignoreSchemaFallback";
    /**
     * Read once at class load with Boolean.getBoolean, so it is true only when the system property
     * is set to "true" (any case). When true, nameToElem falls back to a lookup by bare table name
     * if the qualified name isn't found.
     */
    private static final boolean IGNORE_SCHEMA_FALLBACK = Boolean.getBoolean(IGNORE_SCHEMA_FALLBACK_PROPNAME);

    /**
     * Parsed once at class load from the "importDateAdded" system property, or from the default
     * when the property is absent. An unparsable value makes class initialisation fail.
     * setExportDate rejects any export date after this instant.
     */
    private static final OffsetDateTime IMPORT_DATE_ADDED = OffsetDateTime.parse(System.getProperty("importDateAdded", "2023-05-25T21:00+02:00"),
            DateTimeFormatter.ISO_DATE_TIME);

    /**
     * Reserved JSON keys that hold per-row flags rather than columns. Only an exact Boolean true
     * counts for ARCHIVED and MODIFIED. createRowValues skips MODIFIED and CHECKED when copying
     * fields.
     */
    static final String ARCHIVED = "_archived";
    static final String MODIFIED = "_modified";
    private static final String CHECKED = "_checked";

    /**
     * The value is cast to String, so a non-string JSON value throws ClassCastException here.
     * Callers turn a null result into a null date instead of parsing it.
     */
    private static final String getDateString(final Object o) {
        return StringUtils.nullIfEmpty((String) o);
    }

    /**
     * Index of converted rows, keyed by element and then by JSON ID (negative for rows to insert),
     * plus the set of IDs whose JSON had MODIFIED true. execute fills two instances, and both hold
     * the very same SQLRowValues objects, so changing a row through one index changes it in the
     * other.
     */
    static final class Rows {
        private final Map<SQLElement, Map<Integer, SQLRowValues>> allVals;
        private final SetMap<SQLElement, Integer> modified;

        public Rows() {
            this.allVals = new HashMap<>();
            this.modified = new SetMap<>(Mode.NULL_FORBIDDEN);
        }

        /**
         * Builds one SQLRowValues from a JSON row and converts each value to the Java type of its
         * field. Null values and values already of that type are put unchanged. Number fields
         * accept numbers, or strings parsed as BigDecimal with a warning, and NumberConvertor
         * narrows them to the field type. Temporal fields parse strings with the GSONUtils time
         * adapter. Date fields keep Temporal values or parse strings with the ToJSON date format.
         * Values of any other type pass unchanged. For example, a Double 12.0 sent for an Integer
         * field reaches NumberConvertor.convert(12.0, Integer.class).
         */
        static SQLRowValues createRowValues(SQLTable table, Map<String, Object> jsonObject) throws IOException {
            final SQLRowValues v = new SQLRowValues(table);
            for (final Entry<String, Object> e : jsonObject.entrySet()) {
                final String fName = e.getKey();
                // These flags are read by the callers from the raw JSON map, so they must not be
                // looked up as fields.
                if (fName.equals(MODIFIED) || fName.equals(CHECKED))
                    continue;
                final SQLField f = table.getField(fName);

                final Object convertedVal;
                final Class<?> javaType = f.getType().getJavaType();
                // Conversion is attempted only when the JSON value isn't already an instance of
                // the field's Java type, for example a Double for an Integer column.
                if (e.getValue() != null && !javaType.isAssignableFrom(e.getValue().getClass())) {
                    if (Number.class.isAssignableFrom(javaType)) {
                        try {
                            final Number n;
                            if (e.getValue() instanceof String) {
                                LOGGER.log(Level.WARNING, "string value " + e.getValue() + " for number type of " + f);
                                // A string such as "12.50" becomes BigDecimal 12.50 before being
                                // converted to the field type.
                                n = new BigDecimal((String) e.getValue());
                            } else {
                                n = (Number) e.getValue();
                            }
                            convertedVal = NumberConvertor.convert(n, javaType.asSubclass(Number.class));
                        } catch (Exception e1) {
                            // Any failure, including a malformed number string or a
                            // ClassCastException for a non-numeric value, is reported as an
                            // IOException that names the field, the value and the target type.
                            throw new IOException("couldn't convert " + f + " from " + e.getValue() + " to " + javaType, e1);
                        }
                    } else if (Temporal.class.isAssignableFrom(javaType)) {
                        final String dateString = getDateString(e.getValue());
                        // A null result from getDateString stores a null date instead of parsing.
                        if (dateString == null) {
                            convertedVal = null;
                        } else {
                            convertedVal = GSONUtils.getTimeAdapter(javaType.asSubclass(Temporal.class)).parse(dateString);
                        }
                    } else if (Date.class.isAssignableFrom(javaType)) {
                        // the value may be a temporal value or a date string
                        if (e.getValue() instanceof Temporal) {
                            convertedVal = e.getValue();
                        } else {
                            final String dateString = getDateString(e.getValue());
                            if (dateString == null) {
                                convertedVal = null;
                            } else {
                                try {
                                    // A new SimpleDateFormat is created for each value. Its
                                    // pattern comes from ToJSON.getDateFormat, and a
                                    // ParseException is rethrown as an IOException that names the
                                    // field.
                                    convertedVal = new SimpleDateFormat(ToJSON.getDateFormat()).parse(dateString);
                                } catch (ParseException e1) {
                                    throw new IOException("couldn't parse " + f, e1);
                                }
                            }
                        }
                    } else {
                        convertedVal = e.getValue();
                    }
                } else {
                    convertedVal = e.getValue();
                }
                v.put(f, convertedVal);
            }
            return v;
        }

        /**
         * Converts a JSON row and registers it under its JSON ID, marked modified only when its
         * MODIFIED flag is exactly Boolean.TRUE. Any conversion failure is wrapped again with the
         * element and the full JSON row. The new values are returned so the caller can keep
         * editing the same instance.
         */
        private SQLRowValues add(final SQLElement elem, final Integer id, final Map<String, Object> jsonObject) throws IOException {
            final SQLRowValues v;
            try {
                v = createRowValues(elem.getTable(), jsonObject);
            } catch (Exception e) {
                throw new IOException("Couldn't convert to row of " + elem + " : " + jsonObject, e);
            }
            add(elem, id, v, Boolean.TRUE.equals(jsonObject.get(MODIFIED)));
            return v;
        }

        private void add(final SQLElement elem, final Integer id, final Rows from) {
            // Shares the instance and the modified flag already held by another Rows. The other
            // Rows must contain the element, or get(elem) returns null and the call throws a
            // NullPointerException.
            this.add(elem, id, from.allVals.get(elem).get(id), from.modified.containsInCollection(elem, id));
        }

        private void add(final SQLElement elem, final Integer id, final SQLRowValues v, final boolean modified) {
            assert elem.getTable() == v.getTable();
            // A negative key is a virtual ID, so the values may carry no ID at all. A non-negative
            // key must equal the row's own ID.
            assert id.intValue() < 0 || v.getID() == id : "Row indexed by " + id + " which is not its ID : " + v;
            Map<Integer, SQLRowValues> innerMap = this.allVals.get(elem);
            if (innerMap == null) {
                // LinkedHashMap keeps rows in the order they were added. That order is the
                // iteration order that linkPrivateGraph and orderRows see.
                innerMap = new LinkedHashMap<>();
                this.allVals.put(elem, innerMap);
            }
            final SQLRowValues prev = innerMap.put(id, v);
            // Each element and ID pair may be added only once per Rows. A second add throws
            // instead of silently keeping two rows for one ID.
            if (prev != null)
                throw new IllegalStateException("ID " + id + " already there : " + prev);
            if (modified)
                this.modified.add(elem, id);
        }

        @Override
        public String toString() {
            // Only used for logging: gives the row count per table and the total.
            int total = 0;
            final Map<SQLTable, Integer> count = new HashMap<>(allVals.size() * 2);
            for (final Entry<SQLElement, Map<Integer, SQLRowValues>> e : this.allVals.entrySet()) {
                final int size = e.getValue().size();
                count.put(e.getKey().getTable(), size);
                total += size;
            }
            return getClass().getSimpleName() + " containing " + total + " row(s) : " + count;
        }
    }

    /**
     * Two-way bookkeeping for inserted rows. virtualIDs is an IdentityHashMap, so each row
     * instance is found by reference, whatever its field values become. realIDs maps, per table,
     * each virtual ID to the database ID that the insert produced.
     */
    private static final class VirtualIDs {
        // new rows to their virtual ID
        private final Map<SQLRowValues, Integer> virtualIDs;
        // virtual IDs to real IDs by table
        private final Map<SQLTable, Map<Integer, Number>> realIDs;

        private VirtualIDs() {
            this.virtualIDs = new IdentityHashMap<>();
            this.realIDs = new HashMap<>();
        }

        private void addVirtualID(final SQLRowValues v, final Integer id) {
            assert id.intValue() < 0;
            // Each new row instance gets a single negative ID. A second registration is caught
            // only by the assertion.
            final Integer prev = this.virtualIDs.put(v, id);
            assert prev == null : "Row already mapped to " + prev + " : " + v;
        }

        private void mapRealID(final SQLRowValues i, final Number realID) {
            assert realID.intValue() >= 0;
            // The per-table map is created lazily, the first time a row of that table is stored.
            Map<Integer, Number> ids = this.realIDs.get(i.getTable());
            if (ids == null) {
                ids = new HashMap<>();
                this.realIDs.put(i.getTable(), ids);
            }

            final Integer virtualID = this.virtualIDs.get(i);
            // Only rows registered through addVirtualID can be mapped. Any other row is a state
            // error.
            if (virtualID == null)
                throw new IllegalStateException("Unknown virtual ID for " + i);

            // Example: a row registered as -3 in table T and inserted with ID 57 gives
            // realIDs[T][-3] = 57. Storing the same virtual ID again throws.
            final Number prev = ids.put(virtualID, realID);
            if (prev != null)
                throw new IllegalStateException("Duplicate real ID for " + i.getTable() + " " + virtualID);
        }

        private void mapRealID(final IScriptStoreResult storeRes) {
            // The stored graph includes private rows inserted along with their owner. Only items
            // registered as new rows are mapped, so existing rows that were only updated are
            // skipped.
            for (final SQLRowValues i : storeRes.getToStoreGraph().getGraphItems()) {
                if (this.virtualIDs.containsKey(i)) {
                    mapRealID(i, storeRes.getStoredRef(i).getRequiredID());
                }
            }
        }

        private boolean areAllMapped() {
            // Compares counts only. mapRealID refuses unregistered rows and duplicate mappings, so
            // equal counts mean that each registered row got exactly one real ID. For example, 3
            // registered rows with 2 mappings give false.
            int count = 0;
            for (final Map<Integer, Number> v : this.realIDs.values()) {
                count += v.size();
            }
            if (count == this.virtualIDs.size())
                return true;
            else
                return false;
        }

        private final Map<SQLRowValues, Integer> getMissing() {
            // Collects, keyed by instance, the registered rows whose virtual ID has no real ID
            // yet. Used for the error message in storeRows.
            final Map<SQLRowValues, Integer> res = new IdentityHashMap<>();
            for (final Entry<SQLRowValues, Integer> e : this.virtualIDs.entrySet()) {
                final SQLRowValues r = e.getKey();
                final Integer virtualID = e.getValue();
                if (resolveVirtualID(r.getTable(), virtualID) == null)
                    res.put(r, virtualID);
            }
            return res;
        }

        // resolve if virtual
        final Number resolveVirtualID(final SQLTable t, final Integer virtualID) {
            // Throws for a non-negative ID. Returns null when the row with that virtual ID hasn't
            // been stored yet.
            return getRealID(t, virtualID, true);
        }

        // resolve for any value
        final Number getRealID(final SQLTable t, final Integer id) {
            // Non-negative IDs come back unchanged. A negative ID must already be mapped,
            // otherwise this throws, so it is only called once every insert has run.
            final Number res = getRealID(t, id, false);
            if (res == null)
                throw new IllegalStateException("Couldn't find real ID for " + id + " in " + t);
            return res;
        }

        private final Number getRealID(final SQLTable t, final Integer id, final boolean requireVirtual) {
            if (t == null || id == null)
                throw new NullPointerException();
            // Sign convention used throughout: a negative ID is virtual, and zero or a positive ID
            // is a real database ID.
            final boolean isVirtualID = id < 0;
            if (requireVirtual && !isVirtualID)
                throw new IllegalStateException(id + " is not virtual");
            final Number realID;
            if (isVirtualID) {
                // can be null
                final Map<Integer, Number> map = this.realIDs.get(t);
                // A missing table map and a missing entry both mean the row isn't stored yet, and
                // both give null.
                realID = map == null ? null : map.get(id);
            } else {
                realID = id;
            }
            return realID;
        }

        /**
         * If the target row has been inserted, overwrites the foreign field of v with its real ID
         * and returns that ID. Otherwise returns null and leaves the negative number in the field
         * for a later retry.
         */
        final Number putRealID(final SQLRowValues v, final Link foreignLink, final Integer virtualID) {
            assert v.getTable() == foreignLink.getSource();
            final SQLField ff = foreignLink.getSingleField();
            final Number realID = resolveVirtualID(foreignLink.getTarget(), virtualID);
            if (realID != null) {
                v.put(ff, realID);
            }
            return realID;
        }
    }

    /**
     * One non-private row to store, together with the graph of private and join rows attached to
     * it. missingIDs lists the foreign keys in that graph that still hold unresolved virtual IDs.
     * It stays null until the first updateVirtualIDs call.
     */
    private static final class Row {
        private final SQLElement elem;
        private final Number id;
        private final SQLRowValues vals;
        private List<Tuple3<SQLRowValues, Link, Integer>> missingIDs;

        /**
         * Returns the value only for a single-field foreign key whose value is a plain negative
         * Number. A linked SQLRowValues, a non-negative ID or a non-foreign group gives null. For
         * example, -4 gives -4, while 12 or a nested row gives null.
         */
        private static final Integer getNonRowForeignVirtualID(final SQLRowValues v, final FieldGroup fg) {
            if (fg.getKeyType() != SQLKey.Type.FOREIGN_KEY)
                return null;
            final Object foreignID = v.getContainedObject(fg.getSingleField());
            if (!(foreignID instanceof Number))
                return null;
            final Number n = (Number) foreignID;
            if (n.longValue() >= 0)
                return null;
            return n.intValue();
        }

        public Row(final SQLElement elem, final Number id, final SQLRowValues vals) {
            super();
            elem.check(vals);
            this.elem = elem;
            this.vals = vals;
            this.id = Objects.requireNonNull(id);
            // Either the values carry no ID and this Row's ID is virtual, or the values' ID equals
            // this Row's ID.
            assert !this.vals.hasID() && getValidID() == null || this.vals.getID() == this.id.intValue();
            this.missingIDs = null;
        }

        public final SQLElement getElement() {
            return this.elem;
        }

        public final Number getID() {
            return this.id;
        }

        // can be used to store()
        public final Number getValidID() {
            // A negative ID gives null. A non-null result therefore means an existing database
            // row, which store updates instead of inserting.
            final Number res = getID();
            return res.intValue() < 0 ? null : res;
        }

        private final void init(final VirtualIDs ids) {
            // May run only once. Later refreshes go through updateVirtualIDs, which keeps the
            // existing list.
            if (this.missingIDs != null)
                throw new IllegalStateException();
            final List<Tuple3<SQLRowValues, Link, Integer>> l = new ArrayList<>();
            // Scans every item of the graph, private and join rows included. Foreign keys that can
            // be resolved now are rewritten in place, and only the others are kept as pending.
            for (final SQLRowValues v : this.vals.getGraphItems()) {
                for (final FieldGroup fg : v.getFieldGroups()) {
                    final Integer foreignID = getNonRowForeignVirtualID(v, fg);
                    if (foreignID != null) {
                        final Link foreignLink = fg.getForeignLink();
                        final Number realID = ids.putRealID(v, foreignLink, foreignID);
                        if (realID == null) {
                            l.add(Tuple3.create(v, foreignLink, foreignID));
                        }
                    }
                }
            }
            this.missingIDs = l;
        }

        final void updateVirtualIDs(final VirtualIDs ids) {
            // The first call builds the pending list. Each later call retries every pending
            // foreign key and drops it once putRealID has written its real ID. storeRows calls
            // this on every pass, so rows inserted earlier unblock the rows that reference them.
            if (this.missingIDs != null) {
                final Iterator<Tuple3<SQLRowValues, Link, Integer>> iter = this.missingIDs.iterator();
                while (iter.hasNext()) {
                    final Tuple3<SQLRowValues, Link, Integer> t = iter.next();
                    final SQLRowValues v = t.get0();
                    final Link foreignLink = t.get1();
                    final Number realID = ids.putRealID(v, foreignLink, t.get2());
                    if (realID != null) {
                        iter.remove();
                    }
                }
            } else {
                init(ids);
            }
        }

        // foreign links of the graph whose virtual IDs aren't yet resolved
        private final List<Tuple3<SQLRowValues, Link, Integer>> getMissingIDs() {
            // Returns the live list, which storeRows both reads and edits through the tuples. It
            // is null before the first updateVirtualIDs call.
            return this.missingIDs;
        }

        final int getCountOfVirtualIDs() {
            // A count of zero means the whole graph can be stored now.
            return getMissingIDs().size();
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " of " + getElement() + " ID " + getID();
        }
    }

    protected static final SQLElement nameToElem(final DBRoot root, final SQLElementDirectory dir, final SQLName name) {
        // Resolves the name to a table with ToJSON.name2Table, then to its element, and throws if
        // the directory has no element for that table. When the table itself isn't found, the
        // exception is rethrown unless IGNORE_SCHEMA_FALLBACK is set. In that case the element is
        // looked up by bare table name, ignoring the schema.
        SQLElement elem = null;
        try {
            final SQLTable t = ToJSON.name2Table(name, root);
            elem = dir.getElement(t);
            if (elem == null)
                throw new IllegalStateException("Element not found for " + t.getSQL());
        } catch (DBStructureItemNotFound exn) {
            if (!IGNORE_SCHEMA_FALLBACK)
                throw exn;
            elem = dir.getElement(name.getName());
            if (elem == null)
                throw new IllegalStateException(name.getName() + " not found in " + dir, exn);
        }
        return elem;
    }

    private final Configuration conf;
    private final Value<User> user;
    /**
     * Element, then JSON ID, then field name to raw JSON value. The per-table maps are the
     * caller's own maps, so replaceIDs and patch change them in place.
     */
    private final Map<SQLElement, Map<Integer, Map<String, Object>>> rows;
    // from parent to child, the ordered IDs of children by parent ID
    private final Map<SQLElement, Map<SQLElement, Map<Integer, List<Integer>>>> children;
    /**
     * Tables the import may write to. Rows of other tables are counted as forbidden and skipped.
     */
    private final IncludeExclude<SQLTable> allowedTables;
    /**
     * Per table, the row IDs that must not be stored or archived. These are JSON IDs, so
     * replaceIDs renumbers them too.
     */
    private final SetMap<SQLTable, Integer> excludedRows;
    private ExportDateStore exportDateStore;
    private OffsetDateTime exportDate;
    private OffsetDateTime importDate;

    public StoreFromOffline(final Configuration conf, final User user, final Map<SQLName, Map<Integer, Map<String, Object>>> rows,
            final Map<SQLName, Map<SQLName, Map<Integer, List<Integer>>>> children) {
        // Convenience constructor: every table is allowed, no row is excluded, and the user is
        // wrapped with User.getValue.
        this(conf, User.getValue(user), rows, children, IncludeExclude.<SQLTable>getFull(), Collections.<SQLName, Set<Integer>>emptyMap());
    }

    public StoreFromOffline(final Configuration conf, final Value<User> user, final Map<SQLName, Map<Integer, Map<String, Object>>> rows,
            final Map<SQLName, Map<SQLName, Map<Integer, List<Integer>>>> children, final IncludeExclude<SQLTable> allowedTables, final Map<SQLName, Set<Integer>> excludedRows) {
        super();
        this.conf = conf;
        this.user = user;

        // Each name is resolved once with nameToElem, so an unknown table fails here. If two names
        // resolve to the same element, the later entry replaces the earlier one.
        this.rows = new HashMap<>();
        final DBRoot root = getConf().getRoot();
        final SQLElementDirectory dir = getConf().getDirectory();
        for (final Entry<SQLName, Map<Integer, Map<String, Object>>> e : rows.entrySet()) {
            this.rows.put(nameToElem(root, dir, e.getKey()), e.getValue());
        }

        this.children = new HashMap<>();
        // Both parent and child names are resolved. The ordered ID lists are kept as given, so
        // replaceIDs and patch edit them in place.
        for (final Entry<SQLName, Map<SQLName, Map<Integer, List<Integer>>>> e : children.entrySet()) {
            final SQLName parentName = e.getKey();
            final Map<SQLElement, Map<Integer, List<Integer>>> m = new HashMap<>();
            this.children.put(nameToElem(root, dir, parentName), m);
            for (final Entry<SQLName, Map<Integer, List<Integer>>> e2 : e.getValue().entrySet()) {
                final SQLName childName = e2.getKey();
                m.put(nameToElem(root, dir, childName), e2.getValue());
            }
        }
        this.allowedTables = allowedTables;
        this.excludedRows = new SetMap<>();
        // Exclusions are stored by table rather than by element, because isOKToModify checks them
        // with the table.
        for (Entry<SQLName, Set<Integer>> e : excludedRows.entrySet()) {
            final SQLTable t = nameToElem(root, dir, e.getKey()).getTable();
            this.excludedRows.put(t, e.getValue());
        }
    }

    public final Configuration getConf() {
        return this.conf;
    }

    public final Value<User> getUser() {
        return this.user;
    }

    public final ExportDateStore getExportDateStore() {
        return this.exportDateStore;
    }

    public final void setExportDateStore(ExportDateStore exportDateStore) {
        this.exportDateStore = exportDateStore;
    }

    public final void setExportDate(final OffsetDateTime exportDate) {
        // A null export date is allowed. Any date after IMPORT_DATE_ADDED is rejected before it is
        // stored.
        if (exportDate != null && exportDate.isAfter(IMPORT_DATE_ADDED))
            throw new IllegalStateException("Export date too late : " + exportDate);
        setExportDateNoCheck(exportDate);
    }

    final void setExportDateNoCheck(final OffsetDateTime exportDate) {
        // Same as setExportDate without the upper bound. It is package-private so that only code
        // in this package can skip the check.
        this.exportDate = exportDate;
    }

    public final OffsetDateTime getExportDate() {
        return this.exportDate;
    }

    public final void setImportDate(final OffsetDateTime d) {
        this.importDate = d;
    }

    public final OffsetDateTime getImportDate() {
        return this.importDate;
    }

    public final void replaceIDs(Map<SQLTable, Map<Integer, Integer>> mapping) {
        // Renumbers IDs throughout the pending input. mapping goes from table to old ID to new ID.
        // Row keys and their primary-key value, foreign-key values pointing at mapped tables,
        // children keys and lists, and excluded rows are all rewritten. For example, {T: {-2 →
        // 15}} moves row -2 of T to key 15 with primary key 15, and any foreign value -2 pointing
        // at T becomes 15. An empty mapping returns at once.
        if (mapping.isEmpty())
            return;
        final SetMap<SQLTable, Link> links = new SetMap<>();
        for (final SQLTable t : mapping.keySet()) {
            // Groups by source table every link that references a mapped table, so each table's
            // foreign fields that need rewriting are known before the rows are scanned.
            for (final Link l : t.getDBSystemRoot().getGraph().getReferentLinks(t)) {
                links.add(l.getSource(), l);
            }
        }
        for (final Entry<SQLElement, Map<Integer, Map<String, Object>>> e : this.rows.entrySet()) {
            final SQLTable table = e.getKey().getTable();
            final Map<Integer, Map<String, Object>> tableRows = e.getValue();
            replaceIDsKey(table, tableRows, mapping, (row, newID) -> {
                // Keeps the JSON primary-key value equal to the new map key.
                row.put(table.getKey().getName(), newID);
            });
            final Set<Link> tableLinks = links.get(table);
            if (tableLinks != null) {
                for (final Link fl : tableLinks) {
                    // The link was collected from the referent links of a mapped table, so this
                    // looks up that table's old-to-new map.
                    final Map<Integer, Integer> m = mapping.get(fl.getTarget());
                    for (final Map<String, Object> r : tableRows.values()) {
                        final String name = fl.getSingleField().getName();
                        // A missing or null foreign value has nothing to renumber.
                        final Number oldVal = (Number) r.get(name);
                        if (oldVal == null)
                            continue;
                        final int oldID = oldVal.intValue();
                        final Integer newID = m.get(oldID);
                        // A value absent from the mapping, or mapped to itself, is left untouched.
                        if (newID != null && newID.intValue() != oldID)
                            r.put(name, newID);
                    }
                }
            }
        }
        this.children.forEach((parentElem, in) -> {
            final SQLTable parentTable = parentElem.getTable();
            in.forEach((childElem, childrenByParentID) -> {
                final SQLTable childTable = childElem.getTable();
                // Map keys are parent IDs, so they are renumbered with the parent table's mapping.
                // The list contents are child IDs and use the child table's mapping.
                replaceIDsKey(parentTable, childrenByParentID, mapping, null);
                if (mapping.containsKey(childTable)) {
                    for (final List<Integer> childrenIDs : childrenByParentID.values()) {
                        this.replaceIDs(childTable, childrenIDs, mapping);
                    }
                }
            });
        });
        for (final Entry<SQLTable, Set<Integer>> e : this.excludedRows.entrySet()) {
            final SQLTable table = e.getKey();
            final Set<Integer> tableExcluded = e.getValue();
            // Exclusion sets are renumbered as well, so the renumbered rows stay excluded.
            replaceIDs(table, tableExcluded, mapping);
        }
    }

    private final void replaceIDs(final SQLTable table, final Collection<Integer> col, final Map<SQLTable, Map<Integer, Integer>> mapping) {
        // Lists are rewritten in place, keeping each position, so the child order survives. For
        // example, [-1, 4] with {-1 → 9} becomes [9, 4]. Other collections get a remove then an
        // add for each mapping entry, and only when the old ID was present.
        final Map<Integer, Integer> ids = mapping.getOrDefault(table, Collections.emptyMap());
        if (col instanceof List) {
            final ListIterator<Integer> listIter = ((List<Integer>) col).listIterator();
            while (listIter.hasNext()) {
                final Integer oldID = listIter.next();
                final Integer newID = ids.get(oldID);
                if (newID != null && !newID.equals(oldID)) {
                    listIter.set(newID);
                }
            }
        } else {
            for (final Entry<Integer, Integer> old2new : ids.entrySet()) {
                final Integer oldID = old2new.getKey();
                final Integer newID = old2new.getValue();
                if (!oldID.equals(newID) && col.remove(oldID)) {
                    col.add(newID);
                }
            }
        }
    }

    private final <V> void replaceIDsKey(final SQLTable table, final Map<Integer, V> map, final Map<SQLTable, Map<Integer, Integer>> mapping, final BiConsumer<V, Integer> updateValue) {
        // Moves each entry from its old key to its new key. The optional callback sees the value
        // before it is put back under the new ID.
        final Map<Integer, Integer> ids = mapping.getOrDefault(table, Collections.emptyMap());
        for (final Entry<Integer, Integer> old2new : ids.entrySet()) {
            final Integer oldID = old2new.getKey();
            final Integer newID = old2new.getValue();
            if (!oldID.equals(newID) && map.containsKey(oldID)) {
                // An entry already under the new key would be overwritten, so two rows merging
                // into one ID is refused with an exception.
                if (map.containsKey(newID))
                    throw new IllegalStateException("Cannot merge " + oldID + " into " + newID + " for " + table);
                V value = map.remove(oldID);
                if (updateValue != null)
                    updateValue.accept(value, newID);
                map.put(newID, value);
            }
        }
    }

    public final void excludeIDs(final Map<SQLTable, Set<Integer>> map) {
        // Null means nothing to exclude. Otherwise the IDs are merged into the existing
        // exclusions.
        if (map != null)
            this.excludedRows.merge(map);
    }

    /**
     * Gson type tokens for the two patch members, so that generic maps keyed by SQLName
     * deserialise with their full type.
     */
    private static final TypeToken<Map<SQLName, Map<Integer, List<String>>>> REMOVE_BY_ID_TYPE = new TypeToken<Map<SQLName, Map<Integer, List<String>>>>() {
    };
    private static final TypeToken<Map<SQLName, List<String>>> REMOVE_BY_TABLE_TYPE = new TypeToken<Map<SQLName, List<String>>>() {
    };

    /**
     * Removals to apply before execute. toRemoveByID gives table, then row ID, then field names,
     * where a null list drops the whole row. toRemoveByTable gives table to field names, where a
     * null list drops the whole table. Null maps become empty maps.
     */
    public static final class Patch {
        public static final Patch EMPTY = new Patch(null, null);

        public static final Patch create(final JsonObject patch) {
            // Both members are read with the default ToJSON Gson, which must know how to
            // deserialise SQLName keys.
            final Map<SQLName, Map<Integer, List<String>>> toRemoveByID = GSONUtils.fromJson(ToJSON.getDefaultGson(), patch.get("toRemoveByID"), REMOVE_BY_ID_TYPE);
            final Map<SQLName, List<String>> toRemoveByTable = GSONUtils.fromJson(ToJSON.getDefaultGson(), patch.get("toRemoveByTable"), REMOVE_BY_TABLE_TYPE);
            // When both parsed maps are empty according to CollectionUtils.isEmpty, the shared
            // EMPTY instance is returned.
            return CollectionUtils.isEmpty(toRemoveByID) && CollectionUtils.isEmpty(toRemoveByTable) ? EMPTY : new Patch(toRemoveByID, toRemoveByTable);
        }

        private final Map<SQLName, Map<Integer, List<String>>> toRemoveByID;
        private final Map<SQLName, List<String>> toRemoveByTable;

        public Patch(final Map<SQLName, Map<Integer, List<String>>> toRemoveByID, final Map<SQLName, List<String>> toRemoveByTable) {
            super();
            this.toRemoveByID = toRemoveByID == null ? Collections.emptyMap() : toRemoveByID;
            this.toRemoveByTable = toRemoveByTable == null ? Collections.emptyMap() : toRemoveByTable;
        }

        public final Map<SQLName, Map<Integer, List<String>>> getToRemoveByID() {
            return toRemoveByID;
        }

        public final Map<SQLName, List<String>> getToRemoveByTable() {
            return toRemoveByTable;
        }
    }

    public final void patch(final JsonObject patch) {
        patch(Patch.create(patch));
    }

    public final void patch(final Patch p) {
        patch(p.getToRemoveByID(), p.getToRemoveByTable());
    }

    public final void patch(final Map<SQLName, Map<Integer, List<String>>> toRemoveByID, final Map<SQLName, List<String>> toRemoveByTable) {
        // Applies removals to the pending input. Row IDs that aren't present are ignored. Dropping
        // a whole row also removes its ID from every children list under its parent element, so
        // orderRows never sees an ID that has no row.
        final DBRoot root = getConf().getRoot();
        final SQLElementDirectory dir = getConf().getDirectory();
        for (final Entry<SQLName, Map<Integer, List<String>>> e : toRemoveByID.entrySet()) {
            final SQLElement elem = nameToElem(root, dir, e.getKey());
            final Map<Integer, Map<String, Object>> rowsByID = this.rows.get(elem);
            for (final Entry<Integer, List<String>> e2 : e.getValue().entrySet()) {
                final Integer id = e2.getKey();
                final Map<String, Object> row = rowsByID.get(id);
                if (row != null) {
                    final List<String> fields = e2.getValue();
                    // A null field list means the whole row goes. A non-null list removes only
                    // those keys, so the matching columns are left unchanged in the database.
                    if (fields == null) {
                        rowsByID.remove(id);
                        if (elem.getParentElement() != null) {
                            for (final List<Integer> children : this.children.get(elem.getParentElement()).get(elem).values()) {
                                // Uses List.remove(Object) because id is an Integer, so this
                                // removes the ID value and not the element at that index.
                                children.remove(id);
                            }
                        }
                    } else {
                        row.keySet().removeAll(fields);
                    }
                }
            }
        }
        for (final Entry<SQLName, List<String>> e : toRemoveByTable.entrySet()) {
            final SQLElement elem = nameToElem(root, dir, e.getKey());
            final List<String> fields = e.getValue();
            if (fields == null) {

                // Drops every row of the table, and the table's entry under its parent in
                // children.
                this.rows.remove(elem);
                if (elem.getParentElement() != null) {
                    this.children.get(elem.getParentElement()).remove(elem);
                }
            } else {
                for (final Map<String, Object> row : this.rows.getOrDefault(elem, Collections.emptyMap()).values()) {
                    // Removes the named keys from every row of the table, and does nothing when
                    // the table has no rows.
                    row.keySet().removeAll(fields);
                }
            }
        }
    }

    private final boolean isOKToModify(final SQLElement elem) {
        // Table-level permission from allowedTables.
        return this.allowedTables.isIncluded(elem.getTable());
    }

    private final boolean isOKToModify(final SQLTable t, final int id) {
        // Row-level permission: the row's JSON ID must not be in excludedRows.
        return !this.excludedRows.containsInCollection(t, id);
    }

    public final Map<SQLTable, Map<Integer, Number>> execute() throws IOException, SQLException {
        return execute(false);
    }

    public final Map<SQLTable, Map<Integer, Number>> execute(boolean dryRun) throws IOException, SQLException {
        // Returns, per table, each virtual ID and the real ID it was inserted with, or null for a
        // dry run. A dry run still converts, links and validates every row, but stores, archives
        // and reorders nothing.
        if (dryRun)
            LOGGER.log(Level.WARNING, "DRY RUN");
        // vals that will store
        final Rows storeVals = new Rows();
        // all rows that aren't archived, including modified and inserted ones
        final Rows nonArchivedVals = new Rows();
        // IDs of existing, non-private, non-join rows to archive. Private and join rows are
        // archived through their owners.
        final SetMap<SQLElement, Integer> toArchive = new SetMap<>(Mode.NULL_FORBIDDEN);
        final VirtualIDs virtualIDs = new VirtualIDs();

        // only used for logging
        final ListMap<SQLTable, Number> ignored = LOGGER.isLoggable(Level.FINE) ? new ListMap<>() : null;
        final ListMap<SQLTable, Number> forbidden = LOGGER.isLoggable(Level.FINE) ? new ListMap<>() : null;
        for (final Entry<SQLElement, Map<Integer, Map<String, Object>>> e : this.rows.entrySet()) {
            final SQLElement elem = e.getKey();
            final boolean tableOKToModify = isOKToModify(elem);
            for (final Entry<Integer, Map<String, Object>> e2 : e.getValue().entrySet()) {
                final Integer id = e2.getKey();
                final Map<String, Object> rowMap = e2.getValue();
                // A non-negative JSON ID means the row already exists in the database.
                final boolean inDB = id.intValue() >= 0;
                final boolean okToModify = tableOKToModify && isOKToModify(elem.getTable(), id.intValue());
                // Only an exact Boolean true counts as archived, so a missing or false flag keeps
                // the row.
                final boolean archived = Boolean.TRUE.equals(rowMap.get(ARCHIVED));
                final RowModifType modifType;
                // Existing and archived gives ARCHIVAL, existing otherwise gives MODIFICATION, new
                // and archived gives NONE (made and deleted offline, nothing to do), and new
                // otherwise gives INSERTION.
                if (inDB) {
                    modifType = archived ? RowModifType.ARCHIVAL : RowModifType.MODIFICATION;
                } else {
                    if (archived)
                        modifType = RowModifType.NONE;
                    else
                        modifType = RowModifType.INSERTION;
                }
                if (modifType == RowModifType.NONE) {
                    if (ignored != null)
                        ignored.add(elem.getTable(), id);
                } else if (!okToModify) {
                    if (forbidden != null)
                        forbidden.add(elem.getTable(), id);
                } else if (modifType == RowModifType.ARCHIVAL) {
                    // private rows will be archived along with their parents, join rows too
                    if (!elem.isPrivate() && !(elem instanceof JoinSQLElement)) {
                        toArchive.add(elem, id);
                    }
                } else {
                    if (modifType == RowModifType.MODIFICATION) {
                        // The JSON is converted once into nonArchivedVals, then the same instance
                        // and its modified flag are shared into storeVals.
                        nonArchivedVals.add(elem, id, rowMap);
                        storeVals.add(elem, id, nonArchivedVals);
                    } else if (modifType == RowModifType.INSERTION) {
                        // Converted into storeVals first, then shared into nonArchivedVals. The
                        // primary key is then cleared so the insert gets a database-generated ID,
                        // and the instance is registered under its negative JSON ID, which both
                        // Rows keep as the map key.
                        final SQLRowValues newRow = storeVals.add(elem, id, rowMap);
                        nonArchivedVals.add(elem, id, storeVals);
                        newRow.clearPrimaryKeys();
                        virtualIDs.addVirtualID(newRow, id);
                    } else {
                        throw new IllegalStateException("Unknown modif : " + modifType);
                    }
                }
            }
        }

        LOGGER.log(Level.FINE, "ID of rows that were created and archived ; thus ignored : {0}", ignored);
        LOGGER.log(Level.FINE, "ID of rows that were forbidden ; thus ignored : {0}", forbidden);

        // The date check, stores, archivals, reordering and the date update all run inside
        // SQLUtils.executeAtomic on the system root's data source.
        SQLUtils.executeAtomic(getConf().getSystemRoot().getDataSource(), new ConnectionHandlerNoSetup<Void, SQLException>() {

            @Override
            public Void handle(final SQLDataSource ds) throws SQLException {
                final ExportDateStore exportDateStore = StoreFromOffline.this.getExportDateStore();
                final OffsetDateTime lastModifiedDate;
                // Without an ExportDateStore there is no stored date to compare, and the check
                // below expects a null import date. With a store, at least one of the two dates
                // must be set.
                if (exportDateStore == null) {
                    lastModifiedDate = null;
                } else {
                    lastModifiedDate = exportDateStore.fetchModifiedDate();
                    if (getImportDate() == null && getExportDate() == null)
                        throw new IllegalStateException("Both dates null in JSON");
                }
                final BiPredicate<OffsetDateTime, OffsetDateTime> nullSafeEquals = CustomEquals.nullSafeEquals(OffsetDateTime::isEqual);
                // With a null export date, the import date must equal the stored modified date
                // (two nulls count as equal). With an export date set, the import date must be
                // null. For example, a stored date D with import date D passes, and any other
                // import date fails with "Import date mismatch".
                ExceptionUtils.require(nullSafeEquals, getExportDate() == null ? lastModifiedDate : null, getImportDate(), "Import date mismatch");

                // Storing comes first, so inserted rows get their real IDs. Archiving follows, and
                // reordering runs last because it looks up real IDs. linkPrivateGraph runs before
                // storeRows, as its argument.
                storeRows(dryRun, linkPrivateGraph(storeVals, nonArchivedVals), storeVals.modified, virtualIDs);
                deleteRows(dryRun, toArchive);
                orderRows(dryRun, storeVals, virtualIDs);

                if (exportDateStore != null) {
                    // After storeImported, the refetched date must differ from the one read
                    // before. If it is equal, this throws inside the atomic call.
                    exportDateStore.storeImported();
                    // test that it was successfully saved
                    if (nullSafeEquals.test(exportDateStore.fetchModifiedDate(), lastModifiedDate)) {
                        throw new IllegalStateException("Date wasn't modified : " + lastModifiedDate);
                    }
                }
                return null;
            }

        });

        // A dry run stores nothing, so no virtual ID can have been mapped.
        assert !dryRun || virtualIDs.realIDs.isEmpty();
        return dryRun ? null : virtualIDs.realIDs;
    }

    private static Integer getJoinForeignID(final SQLRowValues vals, final SQLField ff) {
        // A join row must have a non-empty foreign value. convertExact turns it into an Integer so
        // it can be used as a key of the JSON-ID maps.
        final Number foreignID = vals.getNonEmptyForeignIDNumber(ff.getName());
        if (foreignID == null)
            throw new IllegalStateException("Empty foreign in a join : " + vals);
        return NumberConvertor.convertExact(foreignID, Integer.class);
    }

    private static SQLRowValues getForeignVals(final SQLRowValues vals, final SQLField ff, final Map<Integer, SQLRowValues> rowsMap) {
        // The ID must be a key of the given map of sent rows. Otherwise the join refers to a row
        // that wasn't sent, and this throws.
        final Integer foreignID = getJoinForeignID(vals, ff);
        final SQLRowValues res = rowsMap.get(foreignID);
        if (res == null)
            throw new IllegalStateException("foreign ID " + foreignID + " not found for " + ff);
        return res;
    }

    // false : invalid foreign ID, null : don't update the link
    private final Boolean checkForeign(final Rows nonArchivedVals, final SQLElementLink l, final Integer foreignID) {
        // Three-valued check of an existing foreign ID. An ASSOCIATION is accepted. For a PARENT,
        // the result is null when no rows of the owned element were sent at all, and otherwise
        // tells whether the ID is among the non-archived rows. For example, with parent rows {3,
        // 5} sent, 5 gives true, 7 gives false, and with no parent rows sent it gives null.
        final Boolean res;
        if (l.getLinkType() == LinkType.ASSOCIATION) {
            // assume the rights are correct
            res = true;
        } else {
            assert l.getLinkType() == LinkType.PARENT;
            // only way to know is to look if a row exists
            final Map<Integer, SQLRowValues> knownMap = nonArchivedVals.allVals.get(l.getOwned());
            if (knownMap == null)
                res = null;
            else
                res = knownMap.get(foreignID) != null;
        }
        if (res == null)
            LOGGER.log(Level.FINE, "Refusing to update {0}", l);
        return res;
    }

    private List<Row> linkPrivateGraph(final Rows storeVals, final Rows nonArchivedVals) throws IllegalStateException {
        // non-private rows to store, private and join rows are stored with them
        final List<Row> mainRows = new ArrayList<>();
        for (final Entry<SQLElement, Map<Integer, SQLRowValues>> e : storeVals.allVals.entrySet()) {
            final SQLElement elem = e.getKey();
            if (elem instanceof JoinSQLElement) {
                final JoinSQLElement joinElem = (JoinSQLElement) elem;
                final SQLElementLink l = joinElem.getJoinLink();
                // A COMPOSITION join means the owned row is private and must be stored inside the
                // same graph.
                final boolean privateLink = l.getLinkType() == LinkType.COMPOSITION;
                final Map<Integer, SQLRowValues> ownerRowsMap = storeVals.allVals.get(l.getOwner());
                // a join without its owner makes no sense
                if (ownerRowsMap == null)
                    throw new IllegalStateException("Join incoherence, join table found (" + elem + ") but not its owner : " + l.getOwner());
                final Map<Integer, SQLRowValues> ownedRowsMap = privateLink ? storeVals.allVals.get(l.getOwned()) : null;
                for (final Entry<Integer, SQLRowValues> e2 : e.getValue().entrySet()) {
                    final SQLRowValues vals = e2.getValue();
                    // will be stored by the join's owner
                    final SQLRowValues ownerVals = getForeignVals(vals, joinElem.getStepFromOwner().getSingleField(), ownerRowsMap);
                    // The join row now hangs under its owner, so it is stored as part of the
                    // owner's graph and never on its own.
                    ownerVals.put(joinElem.getStepFromOwner(), vals);

                    final SQLField ff = joinElem.getStepToOwned().getSingleField();
                    if (privateLink) {
                        // link to the private row stored along
                        final SQLRowValues ownedVals = getForeignVals(vals, ff, ownedRowsMap);
                        // Replaces the private row's ID with its actual values, so the insert or
                        // update writes both rows together.
                        vals.put(joinElem.getStepToOwned(), ownedVals);
                    } else {
                        // check that the owned row may be referenced
                        final Integer foreignID = getJoinForeignID(vals, ff);
                        final Boolean ok = checkForeign(nonArchivedVals, l, foreignID);
                        // Null means the target row wasn't sent at all, so the join row is
                        // detached and the link is left as it is in the database.
                        if (ok == null)
                            vals.detach();
                        else if (!ok)
                            throw new IllegalStateException("Existing ID " + foreignID + " not valid for " + l);
                    }
                }
            } else {
                for (final Entry<Integer, SQLRowValues> e2 : e.getValue().entrySet()) {
                    final SQLRowValues vals = e2.getValue();
                    // won't be stored directly, vals will be a field of their owner
                    if (!elem.isPrivate()) {
                        mainRows.add(new Row(elem, e2.getKey(), vals));
                    }
                    for (final SQLElementLink l : elem.getOwnedLinks().getByPath().values()) {
                        if (!l.isJoin()) {
                            assert l.getPath().isDirection(Link.Direction.FOREIGN);
                            final SQLField fkField = l.getSingleField();
                            final String fkFieldName = fkField.getName();
                            // An absent field means the offline row didn't send this link, so
                            // there is nothing to check or replace.
                            if (!vals.contains(fkFieldName))
                                continue;
                            final Integer foreignID = NumberConvertor.convertExact(vals.getNonEmptyForeignIDNumber(fkFieldName), Integer.class);
                            // An empty foreign value gives null and needs no checking.
                            if (foreignID == null)
                                continue;
                            // A negative ID points at a row inserted in this run. Here it only has
                            // to be among the sent rows. It stays a number, and Row.init or
                            // updateVirtualIDs later swaps in the real ID.
                            final boolean validForeignID = foreignID.intValue() >= 0;
                            final Map<Integer, SQLRowValues> rowsMap = storeVals.allVals.get(l.getOwned());
                            final SQLRowValues destVals = rowsMap == null ? null : rowsMap.get(foreignID);
                            if (l.getLinkType() == LinkType.COMPOSITION) {
                                // A private row must have been sent with its owner and must be
                                // found by its ID, because it is stored inside the owner's graph.
                                if (rowsMap == null)
                                    throw new IllegalStateException("Forbidden private row " + foreignID + " for " + l);
                                else if (destVals == null)
                                    throw new IllegalStateException("ID " + foreignID + " not found for " + l);
                                vals.put(fkField, destVals);
                            } else if (!validForeignID) {
                                // made up ID
                                if (destVals == null)
                                    throw new IllegalStateException("virtual ID " + foreignID + " not found for " + l);
                            } else {
                                // For an existing ID: null removes the field, so the database
                                // keeps its current link, and false means the referenced row isn't
                                // among the sent, non-archived rows, which throws.
                                final Boolean ok = checkForeign(nonArchivedVals, l, foreignID);
                                if (ok == null)
                                    // unknown foreign row : don't change the link
                                    vals.remove(fkFieldName);
                                else if (!ok)
                                    throw new IllegalStateException("Existing ID " + foreignID + " not valid for " + l);
                            }
                        }
                    }
                }
            }
        }

        return mainRows;
    }

    private void storeRows(boolean dryRun, final List<Row> mainRows, final SetMap<SQLElement, Integer> modified, final VirtualIDs virtualIDs) throws SQLException {
        // A dry run only logs how many main rows would be stored.
        if (dryRun) {
            LOGGER.log(Level.INFO, "Would store " + mainRows.size() + " row(s)");
            return;
        }

        final int mainRowsCount = mainRows.size();
        int iteration = 0;
        // Each pass refreshes the virtual IDs of every remaining row and stores those with none
        // pending. Storing gives real IDs that unblock other rows in the next pass. When a pass
        // stores nothing, the references form a cycle, and one new row is inserted with its
        // unresolved links emptied so the cycle is broken.
        while (!mainRows.isEmpty()) {
            int committedCount = 0;
            {
                int minNeededLinks = Integer.MAX_VALUE;
                Row toStoreWithMinLinks = null;
                final Iterator<Row> toStoreIter = mainRows.iterator();
                while (toStoreIter.hasNext()) {
                    final Row v = toStoreIter.next();
                    v.updateVirtualIDs(virtualIDs);
                    final int virtualCount = v.getCountOfVirtualIDs();
                    // Every foreign key in the graph is resolved, so the row can be stored now and
                    // leaves the list.
                    if (virtualCount == 0) {
                        store(v, modified, virtualIDs);
                        ++committedCount;
                        toStoreIter.remove();
                    } else {
                        // to break a cycle in references, find the row with the minimum of references to virtual IDs and not already stored
                        final boolean better = virtualCount < minNeededLinks && v.getValidID() == null;
                        if (better) {
                            toStoreWithMinLinks = v;
                            minNeededLinks = virtualCount;
                        }
                        LOGGER.log(Level.FINEST, "{0} {1} with {2} missing IDs, to break a cycle", new Object[] { better ? "Use" : "Don't use", v, virtualCount });
                    }
                }
                if (committedCount == 0) {
                    LOGGER.log(Level.FINER, "Cycle detected, will be broken using {0}", toStoreWithMinLinks);
                    // Empties each unresolved foreign field of the chosen row so the insert can go
                    // ahead. The tuples stay in the list and are used below to restore the links.
                    for (final Tuple3<SQLRowValues, Link, Integer> t : toStoreWithMinLinks.getMissingIDs()) {
                        // store without the unresolved links
                        t.get0().putEmptyLink(t.get1().getSingleField().getName());
                    }
                    // The insert maps the real IDs of this row and of its new private rows, which
                    // unblocks the rows that were waiting on them.
                    final IScriptStoreResult insertAction = store(toStoreWithMinLinks, modified, virtualIDs);
                    ++committedCount;
                    // the row will be added back to update its missing links
                    final boolean removed = mainRows.remove(toStoreWithMinLinks);
                    if (!removed)
                        throw new IllegalStateException("Row to cut not found in the list");
                    // fetch the keys of the stored graph
                    final SQLRowValuesListFetcher keysFetcher = toStoreWithMinLinks.getElement()
                            .createFetcher(toStoreWithMinLinks.getElement().createGraph(VirtualFields.KEYS));
                    // Refetches only the keys of the freshly inserted graph, by its new ID, to get
                    // rows that can be updated.
                    final SQLRowValues newRows = keysFetcher.fetchOne(insertAction.getStoredRow().getIDNumber());
                    final Map<SQLRow, SQLRowValues> graphIndex = new HashMap<>();
                    for (final SQLRowValues newRow : newRows.getGraphItems()) {
                        // Indexes the fetched rows by SQLRow, so each row whose link was emptied
                        // can be found by table and real ID.
                        graphIndex.put(newRow.asRow(), newRow);
                    }
                    // put back the virtual IDs, to be resolved later
                    for (final Tuple3<SQLRowValues, Link, Integer> t : toStoreWithMinLinks.getMissingIDs()) {
                        final SQLRowValues rowWithMissingForeignID = t.get0();
                        // The row whose link was emptied was itself new, so its real ID comes from
                        // its own virtual ID.
                        final Number realID = virtualIDs.resolveVirtualID(rowWithMissingForeignID.getTable(), virtualIDs.virtualIDs.get(rowWithMissingForeignID));
                        if (realID == null)
                            throw new IllegalStateException("Missing primary key for " + rowWithMissingForeignID);
                        // find the matching stored row
                        final SQLRowValues newRow = graphIndex.get(new SQLRowValues(rowWithMissingForeignID.getTable()).setID(realID).asRow());
                        final SQLField ff = t.get1().getSingleField();
                        // Puts the negative virtual ID back into the fetched row. The next pass
                        // resolves it once the target has been inserted, and writes it with an
                        // update.
                        newRow.put(ff, t.get2());
                    }

                    // Requeued with its real ID, so store updates this row instead of inserting it
                    // again.
                    mainRows.add(new Row(toStoreWithMinLinks.getElement(), newRows.getID(), newRows));
                }
            }
            LOGGER.log(Level.FINE, "Stored {0} rows on iteration {1}, {2} remaining", new Object[] { committedCount, iteration, mainRows.size() });
            ++iteration;
        }
        // After the loop, every registered new row must have a real ID, otherwise the rows still
        // missing are listed in the error.
        if (!virtualIDs.areAllMapped())
            throw new IllegalStateException("Some virtual IDs weren't mapped : " + virtualIDs.getMissing());
        LOGGER.log(Level.FINE, "Stored all {0} row(s) after {1} iteration(s).", new Object[] { mainRowsCount, iteration });
    }

    private static final int indexOf(final List<SQLRowValues> rows, final Number id) {
        int i = 0;
        // Matching uses Number.equals, so an ID matches only with the same numeric type and the
        // same value, and -1 means not found.
        Objects.requireNonNull(id);
        for (final SQLRowValues vals : rows) {
            final Number rID = vals.getIDNumber();
            if (id.equals(rID))
                return i;
            ++i;
        }
        return -1;
    }

    /**
     * Merge the private rows modified offline into the database row, warning this method alters its arguments.
     * @param inDB the database row.
     * @param offlineVals all the offline row values.
     * @param modified all modified rows.
     * @param links all the links to merge into the database (all with {@link LinkType#COMPOSITION}).
     * @return the update which will store inDB.
     * @throws SQLException if an error occurs.
     */
    protected final UpdateIndex onlyStoreRowsModifiedOffline(final SQLRowValues inDB, final SQLRowValues offlineVals, final SetMap<SQLElement, Integer> modified,
            final Set<SQLElementLink> links) throws SQLException {
        // The element is taken from the database row's table rather than from the caller.
        final SQLElement elem = getConf().getDirectory().getElement(inDB.getTable());

        // first steps of the given private links
        final List<Step> okPaths = new ArrayList<>(links.size());
        // Accepts only COMPOSITION links, and keeps the first step of each one to restrict the
        // graph below.
        for (final SQLElementLink l : links) {
            if (l.getLinkType() != LinkType.COMPOSITION) {
                throw new IllegalArgumentException("Not a private link : " + l);
            }
            okPaths.add(l.getPath().getStep(0));
        }
        // The graph keeps only the primary keys and the given private links, so nothing else of
        // the database row is rewritten.
        final SQLRowValues graphToUpdate = elem.createGraph();
        // only the primary keys and the given private links
        graphToUpdate.changeFields(ItemsMode.RETAIN, elem.getTable().getPKsNames(), true);
        // NO_COPY keeps only the paths given, so referents of other links are not part of the
        // update.
        graphToUpdate.changeGraph(ItemsMode.RETAIN, okPaths, ForeignCopyMode.NO_COPY);
        // DB values restricted to graphToUpdate
        final SQLRowValues toStore = inDB.prune(graphToUpdate, true);

        // for each private link, replace DB rows with new or modified offline rows
        for (final SQLElementLink l : links) {
            // Each private link is merged on its own. A database row that the offline list doesn't
            // mention keeps its place in the list.
            final SQLElement privateElem = l.getOwned();
            final Step firstStep = l.getPath().getStep(0);
            // A mutable copy in database order. It is changed in place into the final list of
            // owned rows.
            final List<SQLRowValues> dbPrivates = new ArrayList<>(l.getOwnedRows(toStore));
            final List<SQLRowValues> privateOfflineRows = l.getOwnedRows(offlineVals);
            // detach the owned rows from their owners
            toStore.remove(firstStep);
            // Both sides lose their owned rows, so the rows can be reattached in the merged order.
            offlineVals.remove(firstStep);
            // new rows found before any existing one
            final List<SQLRowValues> waiting = new ArrayList<>();
            // Position in dbPrivates of the last existing or inserted row, or -1 until the first
            // existing offline row is seen.
            int index = -1;
            // Example: offline [new A, existing 7, new B] and database [7, 9]. A waits; 7 is found
            // at 0, A is inserted before it to give [A, 7, 9] and index 1; B is then added at 2,
            // giving [A, 7, B, 9]. Existing rows that weren't modified keep their database values.
            for (final SQLRowValues privateOfflineVals : privateOfflineRows) {
                final Number privateID = privateOfflineVals.getIDNumber();
                if (privateID != null) {
                    // Every existing private row sent offline must still be present in the
                    // database.
                    index = indexOf(dbPrivates, privateID);
                    if (index < 0)
                        throw new IllegalStateException("Private was removed while offline : " + privateOfflineVals + ", dbPrivates: " + dbPrivates);
                    if (!waiting.isEmpty()) {
                        // insert the waiting new rows before this existing one
                        dbPrivates.addAll(index, waiting);
                        index += waiting.size();
                        waiting.clear();
                    }
                }
                // only new or modified private rows
                if (privateID == null || modified.containsInCollection(privateElem, privateID.intValue())) {
                    // remove links from other owners
                    for (final SQLElementLink ownerLink : privateElem.getLinksOwnedByOthers().getByPath().values()) {
                        // Cuts the offline private row's links to other owners, so only the owner
                        // being merged is kept in its graph.
                        if (!ownerLink.equals(l)) {
                            privateOfflineVals.changeGraph(ItemsMode.REMOVE, Collections.singleton(ownerLink.getPath().getStep(-1).reverse()), ForeignCopyMode.NO_COPY);
                        }
                    }
                    assert privateOfflineVals.getGraph() != offlineVals.getGraph();
                    if (privateID != null) {
                        // The database row at the position of the matching offline row.
                        final SQLRowValues dbPrivate = dbPrivates.get(index);
                        // remove the links of the DB row
                        for (final SQLElementLink ownedLink : privateElem.getOwnedLinks().getByPath().values()) {
                            // Removes the database row's own private links before it is replaced,
                            // so they are not kept alongside the offline ones.
                            dbPrivate.changeGraph(ItemsMode.REMOVE, Collections.singleton(ownedLink.getPath().getStep(0)), ForeignCopyMode.NO_COPY);
                        }
                        // Detaches the database row from the owner being merged.
                        dbPrivate.remove(l.getPath().getStep(-1).reverse());

                        // The offline row takes the database row's remaining referents, after
                        // which the database row must stand alone.
                        privateOfflineVals.switchReferentsFrom(dbPrivate);
                        assert dbPrivate.isSingle();
                        // The offline row takes the database row's position, keeping the database
                        // order.
                        dbPrivates.set(index, privateOfflineVals);
                    } else {
                        // A new row follows the last placed row. Before any existing row is
                        // placed, it waits, so that new rows keep their JSON order.
                        if (index >= 0) {
                            index += 1;
                            // add after the previous row
                            dbPrivates.add(index, privateOfflineVals);
                        } else {
                            // ensure they'll be in the same order as the JSON
                            waiting.add(privateOfflineVals);
                        }
                    }
                }
            }
            // New rows found after the last existing row go at the end.
            dbPrivates.addAll(waiting);

            if (l.isJoin()) {
                // link each join row to toStore
                for (final SQLRowValues dbPrivate : dbPrivates) {
                    // A join row links to its private row, so each join row is linked back to
                    // toStore through the reverse of the first step.
                    CollectionUtils.getSole(dbPrivate.followStep(l.getPath().getStep(-1).reverse())).put(firstStep.reverse(), toStore);
                }
            } else {
                // Non-join links replace the owned rows of toStore with the merged list.
                l.setOwnedRows(toStore, dbPrivates);
            }
        }
        // The update goes from the frozen database row to the merged toStore and is limited to
        // graphToUpdate.
        return elem.createUpdateIndex(inDB, toStore, graphToUpdate);
    }

    /**
     * Create an index to update a database row with offline values.
     * @param elem the element of the stored row.
     * @param inDB the database row, where offline values must be merged.
     * @param offlineVals all the offline row values.
     * @param modified all modified rows.
     * @return the update which will store inDB.
     * @throws SQLException if an error occurs.
     */
    protected UpdateIndex createUpdateIndex(final SQLElement elem, final SQLRowValues inDB, final SQLRowValues offlineVals, final SetMap<SQLElement, Integer> modified)
            throws SQLException {
        // Merges the whole offline graph. A subclass can override this to merge more selectively,
        // for example with onlyStoreRowsModifiedOffline.
        return elem.createUpdateIndexForWholeGraph(inDB, offlineVals);
    }

    /**
     * A Row with a valid ID is fetched, locked and updated. Any other Row is inserted. Both paths
     * record the real IDs of new rows in the stored graph, including private rows inserted as part
     * of an update, and wrap any failure in an SQLException that names the element and the ID.
     */
    private IScriptStoreResult store(final Row v, final SetMap<SQLElement, Integer> modified, final VirtualIDs virtualIDs) throws SQLException {
        final SQLElement elem = v.getElement();
        final IScriptStoreResult res;
        // existing row : update it
        if (v.getValidID() != null) {
            try {
                // The database row must exist. The assertion below expects it to be frozen, and
                // createUpdateIndex compares against it.
                final SQLRowValues inDB = elem.fetchAndLock(v.vals);
                if (inDB == null)
                    throw new IllegalStateException(v + " not found in DB");
                assert inDB.isFrozen();
                final UpdateIndex updateIndex = createUpdateIndex(elem, inDB, v.vals, modified);
                // An overriding createUpdateIndex must return an index built for this element and
                // this very database row.
                if (updateIndex.getElement() != elem || updateIndex.getSource() != inDB)
                    throw new IllegalStateException("Invalid update script");
                final UpdateScript updateScript = updateIndex.createScript();
                updateScript.setUser(getUser());
                res = updateScript.exec();
                // Updates can insert new private rows inside the graph, so their virtual IDs are
                // mapped here too.
                virtualIDs.mapRealID(res);
                if (LOGGER.isLoggable(Level.FINER))
                    LOGGER.log(Level.FINER, "Updated " + res.getStoredRow() + " : " + updateScript.getModifTypesCount(true, true));
            } catch (Exception e1) {
                throw new SQLException("Couldn't update " + elem + " ID " + v.getID(), e1);
            }
        } else {
            try {
                // new row : insert it
                final InsertScript insertScript = new InsertScript(elem, v.vals);
                insertScript.setUser(getUser());
                res = insertScript.exec();
                virtualIDs.mapRealID(res);
                if (LOGGER.isLoggable(Level.FINER))
                    LOGGER.log(Level.FINER, "Inserted " + res.getStoredRow() + " with graph of " + res.getStoredCount());
            } catch (Exception e1) {
                throw new SQLException("Couldn't insert " + elem + " virtual ID " + v.getID(), e1);
            }
        }

        // The supplier builds the graph printout only when FINEST is enabled.
        LOGGER.log(Level.FINEST, () -> "with user values: " + res.getToStoreGraph().printGraph());
        return res;
    }

    private void deleteRows(final boolean dryRun, final SetMap<SQLElement, Integer> toArchive) throws SQLException {
        // Archives each element's rows, together with their trees, as one script per element. A
        // dry run fetches the same trees without locking, which still fails for IDs that can't be
        // fetched.
        LOGGER.log(dryRun ? Level.INFO : Level.FINE, (dryRun ? "Would" : "Will") + " archive {0} row(s) of {1}", new Object[] { toArchive.allValues().size(), toArchive.keySet() });
        for (final Entry<SQLElement, Set<Integer>> e : toArchive.entrySet()) {
            final SQLElement elem = e.getKey();
            final Set<Integer> ids = e.getValue();
            // The trees are built from the JSON IDs, which are real IDs because only existing rows
            // are archived.
            final TreesOfSQLRows trees = TreesOfSQLRows.createFromIDs(elem, ids);
            if (dryRun) {
                trees.fetch(LockStrength.NONE);
                LOGGER.log(Level.INFO, "Fetched table {0} IDs {1}", new Object[] { elem.getTable(), ids });
            } else {
                try {
                    final ArchiveScript archiveScript = new ArchiveScript(trees);
                    archiveScript.setUser(getUser());
                    archiveScript.exec();
                    LOGGER.log(Level.FINER, "Archived table {0} IDs {1}", new Object[] { elem.getTable(), ids });
                } catch (Exception e1) {
                    throw new SQLException("Couldn't archive rows of " + elem + " : " + ids, e1);
                }
            }
        }
    }

    /**
     * Restores the offline order of children within each parent, for ordered tables that are
     * neither join tables nor private and that have at least two sent rows. For each parent's
     * ordered list, the database order is checked first, and rows are moved only if the list isn't
     * already in that order.
     */
    protected void orderRows(boolean dryRun, final Rows nonArchivedVals, final VirtualIDs virtualIDs) throws SQLException {
        for (final Entry<SQLElement, Map<Integer, SQLRowValues>> e : nonArchivedVals.allVals.entrySet()) {
            final SQLElement elem = e.getKey();
            if (elem.getTable().isOrdered() && !(elem instanceof JoinSQLElement) && !elem.isPrivate()) {
                // only rows inserted or modified
                final Set<Integer> jsonIDs = e.getValue().keySet();
                // With fewer than two rows there is no relative order to restore.
                if (jsonIDs.size() <= 1)
                    continue;

                if (dryRun) {
                    LOGGER.log(Level.INFO, "Would order {0} row(s) of {1}", new Object[] { jsonIDs.size(), elem.getTable() });
                    continue;
                }
                final List<Number> dbIDs = new ArrayList<>(jsonIDs.size());
                for (final Integer jsonID : jsonIDs) {
                    // Every virtual ID must be mapped by now, otherwise getRealID throws.
                    final Number realID = virtualIDs.getRealID(elem.getTable(), jsonID);
                    dbIDs.add(realID);
                }
                // IDs in database order
                final List<Number> dbOrderedIDs = MoveQueue.getOrderedIDs(elem.getTable(), dbIDs);
                // Scans every parent element that lists this element as a child.
                for (final Map<SQLElement, Map<Integer, List<Integer>>> childMap : this.children.values()) {
                    final Map<Integer, List<Integer>> map = childMap.get(elem);
                    if (map != null) {
                        for (final Entry<Integer, List<Integer>> parentChildrenEntry : map.entrySet()) {
                            final Integer parentID = parentChildrenEntry.getKey();
                            final List<Integer> orderedJSON_IDs = parentChildrenEntry.getValue();
                            // Every child ID listed under a parent must also have been sent as a
                            // row, otherwise its real ID couldn't be resolved.
                            if (!jsonIDs.containsAll(orderedJSON_IDs))
                                throw new IllegalStateException(
                                        "Some rows in the 'children' JSON key are missing from the 'rows' JSON key for " + elem + "\nmodified IDs: " + jsonIDs
                                                + "\nordered IDs in parent " + parentID + " : " + orderedJSON_IDs);

                            if (orderedJSON_IDs.size() <= 1)
                                continue;
                            // check whether the order in DB (numerical order of position fields) is the same as
                            // our defined order
                            boolean ok = true;
                            // Checks whether the JSON order is a subsequence of the database
                            // order, narrowing the list after each match. For example, database
                            // [10, 11, 12, 13] with JSON [11, 13] passes, while JSON [13, 11]
                            // fails because nothing follows 13. After the first miss, no more
                            // checks are made, but every real ID is still collected.
                            List<Number> currentList = dbOrderedIDs;
                            final List<Number> orderedRealIDs = new ArrayList<>(orderedJSON_IDs.size());
                            for (final Integer id : orderedJSON_IDs) {
                                final Number realID = virtualIDs.getRealID(elem.getTable(), id);
                                orderedRealIDs.add(realID);
                                if (ok) {
                                    // Compares numerically, so an Integer and a Long with the same
                                    // value match.
                                    final int index = CustomEquals.indexOf(currentList, realID, NumberUtils::areNumericallyEqual);
                                    ok = index >= 0;
                                    // ignore the ones before
                                    currentList = currentList.subList(index + 1, currentList.size());
                                }
                            }
                            if (!ok) {
                                final RowRef firstRow = elem.getTable().createRowRef(orderedRealIDs.get(0));
                                // The first row stays in place, and all the others are moved
                                // relative to it in one call, so their relative order follows the
                                // JSON list.
                                MoveQueue.moveIDsAtOnce(orderedRealIDs.subList(1, orderedRealIDs.size()), true, firstRow, false);
                                LOGGER.log(Level.FINE, "Order changed for {0} row(s) of {1}", new Object[] { orderedRealIDs.size(), elem.getTable() });
                            }
                        }
                    }
                }
            }
        }
    }
}
