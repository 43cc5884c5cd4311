/*
 * Holds a record as named items under a spec name, with a key and optional creation and
 * modification times, and offers typed access, spec-driven deep copying, equality, a subset check
 * and an indented text dump. Items sit in a sorted map, so copy, equals and print all walk them in
 * item-name order. copy asks a SpecGetter for the spec of this record and of each nested record,
 * so every spec name met must resolve. print and containsAll both recurse into nested records and
 * lists.
 */
package org.dordanex.record;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dordanex.record.spec.RecordSpec;
import org.dordanex.record.spec.SpecGetter;
import org.dordanex.record.spec.Type;
import org.dordanex.utils.CollectionUtils;

/**
 * A record.
 */
public final class Record extends IRecordRef {
    /**
     * See {@link CollectionUtils#index}.
     */
    public static final Map<RecordKey, Record> index(final Collection<Record> rows) {
        return CollectionUtils.index(rows, Record::getRequiredKey);
    }

    /**
     * See {@link CollectionUtils#index}.
     */
    public static final <M extends Map<? super RecordKey, Record>> M index(final Collection<Record> rows, final M res) {
        return CollectionUtils.index(rows, Record::getRequiredKey, res);
    }

    /**
     * Takes the map as given without copying it; copy uses this to hand over the map it has just
     * built.
     */
    private Record(final String spec, final RecordKey key, final SortedMap<String, Object> items) {
        super(spec);
        this.key = key;
        this.items = items;
    }
    /**
     * Create a record with no items.
     */
    public Record(String spec, RecordKey key) {
        // Starts from an empty TreeMap so items stay sorted by name.
        this(spec, key, new TreeMap<>());
    }

    /**
     * The primary key.
     */
    @Override
    public final RecordKey getKey() {
        return key;
    }
    public final void setKey(RecordKey key) {
        this.key = key;
    }
    /**
     * Mutable and may be null; hashCode, equals and keyToString all allow for null, but changing
     * it changes hashCode, so a record should not be re-keyed while held in a hash-based
     * collection.
     */
    private RecordKey key;

    public final Instant getCreationTime() {
        return creationTime;
    }
    public final void setCreationTime(Instant creationTime) {
        this.creationTime = creationTime;
    }
    /**
     * Counts in equals and containsAll but not in hashCode; print shows it only when non-null.
     */
    private Instant creationTime;

    public final Instant getModificationTime() {
        return modificationTime;
    }
    public final void setModificationTime(Instant modificationTime) {
        this.modificationTime = modificationTime;
    }
    private Instant modificationTime;

    /**
     * The map content.
     */
    public final Map<String, Object> getItems() {
        // Returns the live map rather than a copy, so a caller's changes alter this record and its
        // hashCode.
        return items;
    }
    private final SortedMap<String, Object> items;

    public final boolean contains(final String name) {
        return items.containsKey(name);
    }
    /**
     * Get the item.
     *
     * @param name the item name
     * @return null might reflect missing or null values, see {@link #contains(String)}
     */
    public final Object getItem(final String name) {
        return items.get(name);
    }
    public final Object getRequiredItem(final String name) {
        final Object res = getItem(name);
        // A null result is returned only when the name is present with a null value; an absent
        // name throws.
        if (res == null && !contains(name))
            throw new IllegalStateException("Missing " + name);
        return res;
    }
    /**
     * Get the given item as a list.
     *
     * @throws ClassCastException see {@link Class#cast(Object)}
     */
    public final <T> List<T> getAsList(final String name, final Class<T> clazz) {
        // Absent name gives null and a present null value gives an empty list. A list value gives
        // an unmodifiable view, and any other value gives a one-element list, e.g. item "tag"
        // holding "a" read with String.class gives ["a"].
        final Object val = getItem(name);
        if (val == null) {
            if (contains(name))
                return Collections.emptyList();
            else
                return null;
        } else if (val instanceof List) {
            final List<?> l = (List<?>) val;
            if (l.isEmpty())
                return Collections.emptyList();
            else if (clazz == Record.class && val instanceof RecordList) {
                @SuppressWarnings("unchecked")
                final List<T> res = (List<T>) Collections.unmodifiableList((RecordList) val);
                return res;
            } else if (clazz == IRecordRef.class && val instanceof IRecordRefList) {
                @SuppressWarnings("unchecked")
                final List<T> res = (List<T>) Collections.unmodifiableList((IRecordRefList) val);
                return res;
            } else
                return Collections.unmodifiableList(CollectionUtils.castList(l, clazz));
        } else {
            return Collections.singletonList(clazz.cast(val));
        }
    }

    /**
     * Deep copy but shallow for RecordRef.
     */
    public final Record copy(final SpecGetter specGetter) {
        final RecordSpec spec = specGetter.get(getSpecName());
        // Starts as a shallow copy, then replaces values through setValue, which changes no keys
        // while iterating. Scalars and plain refs stay shared with the original.
        final TreeMap<String, Object> map = new TreeMap<>(items);
        for (final Map.Entry<String, Object> e : map.entrySet()) {
            final String name = e.getKey();
            final Object val = e.getValue();
            if (val == null)
                continue;
            // Each non-null item name must be declared in the spec's items, since its declared
            // type decides how the value is copied.
            final Type type = spec.getItems().get(name).getType();
            if (type == Type.RECORD)
                e.setValue(((Record) val).copy(specGetter));
            else if (type.isList()) {
                final List<?> list = (List<?>) val;
                final List<?> listCopy;
                // Record and ref lists are rebuilt with their typed list classes, so getAsList
                // still recognises them; other lists become plain ArrayLists holding the same
                // elements.
                if (type == Type.RECORD_LIST) {
                    listCopy = addAll(specGetter, new RecordList.RecordArrayList(list.size()), Record.class, list);
                } else if (type == Type.RECORD_REF_LIST) {
                    listCopy = addAll(specGetter, new IRecordRefList.IRecordRefArrayList(list.size()), IRecordRef.class, list);
                } else
                    listCopy = new ArrayList<>(list);
                e.setValue(listCopy);
            }
        }
        // Keeps the spec name and key but not the creation or modification time, so a copy of a
        // record with times set is not equal to it.
        return new Record(getSpecName(), getKey(), map);
    }
    /**
     * Deep-copies each Record element and adds other elements as they are, after casting them to
     * clazz.
     */
    private static final <T> List<T> addAll(final SpecGetter specGetter, final List<T> listCopy, final Class<T> clazz, final List<?> list) {
        for (Object o : list) {
            if (o instanceof Record)
                o = ((Record) o).copy(specGetter);
            listCopy.add(clazz.cast(o));
        }
        return listCopy;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines items, key (0 when null) and spec name but not the times; records that are
        // equal also share these values, so the hash stays consistent with equals.
        result = prime * result + items.hashCode();
        result = prime * result + (key == null ? 0 : key.hashCode());
        result = prime * result + getSpecName().hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Record other = (Record) obj;
        // Equal only when class, spec name, key, both times and the whole item map all match.
        if (equalsNoItems(other) && items.equals(other.items))
            return true;
        return false;
    }

    private boolean equalsNoItems(final Record other) {
        if (getSpecName().equals(other.getSpecName()) && Objects.equals(key, other.key) && Objects.equals(creationTime, other.creationTime)
                && Objects.equals(modificationTime, other.modificationTime))
            return true;
        return false;
    }

    /**
     * Check if this record has the same spec, key and times as some other and contains all of its items.
     *
     * @param o some other
     * @return true if same spec, key and times and every item of other is matched here
     */
    public boolean containsAll(final Record o) {
        if (this == o)
            return true;
        // Needs the same spec, key and times, and o's item names must be a subset of ours, e.g.
        // {a:1,b:2} contains {a:1} but not the reverse.
        if (equalsNoItems(o) && items.keySet().containsAll(o.items.keySet())) {
            // compare the values
            for (final Map.Entry<String, Object> e : o.items.entrySet()) {
                final String n = e.getKey();
                final Object oItem = e.getValue();
                final Object thisItem = items.get(n);
                // Two lists must have equal length and are matched element by element at the same
                // index, not as sets; if only one side is a list it falls to the scalar check.
                if (thisItem instanceof List && oItem instanceof List) {
                    final List<?> thisList = (List<?>) thisItem;
                    final List<?> oList = (List<?>) oItem;
                    final int thisSize = thisList.size();
                    final int oSize = oList.size();
                    if (thisSize != oSize)
                        return false;
                    for (int i = 0; i < oSize; i++) {
                        if (!containsAllScalar(thisList.get(i), oList.get(i)))
                            return false;
                    }
                } else
                    if (!containsAllScalar(thisItem, oItem))
                        return false;
            }
            return true;
        } else
            return false;
    }

    /**
     * Nested records recurse through containsAll. A RecordRef on the other side matches a full
     * Record here when the ref's required key equals the record's key, with spec names not
     * compared. Anything else uses Objects.equals.
     */
    private static boolean containsAllScalar(final Object thisItem, final Object oItem) {
        if (thisItem instanceof Record && oItem instanceof Record)
            return ((Record) thisItem).containsAll((Record) oItem);
        else if (thisItem instanceof Record && oItem instanceof RecordRef)
            return ((RecordRef) oItem).getRequiredKey().equals(((Record) thisItem).getKey());
        else
            return Objects.equals(thisItem, oItem);
    }

    @Override
    public String toString() {
        // For spec "person" and key value 42 this gives "Record:person[42]"; with a null key the
        // brackets are dropped.
        return getClass().getSimpleName() + ":" + getSpecName() + keyToString();
    }

    private String keyToString() {
        return getKey() == null ? "" : ("[" + getKey().getValue() + "]");
    }

    @Override
    public String print() {
        final StringBuilder res = new StringBuilder();
        try {
            print(res);
        } catch (IOException e) {
            // StringBuilder's append declares no IOException, so the checked exception is only
            // rewrapped here.
            throw new IllegalStateException("Shouldn't happen with StringBuilder", e);
        }
        return res.toString();
    }

    public void print(Appendable stream) throws IOException {
        print(stream, 0);
    }

    private void print(Appendable stream, int level) throws IOException {
        // Only the top level prints the full toString; a nested record's label and spec are
        // already on the parent's line, so it adds just its key.
        if (level == 0)
            stream.append(toString());
        else
            stream.append(keyToString());

        if (getCreationTime() != null) {
            stream.append(" creation: ");
            stream.append(getCreationTime().toString());
        }
        if (getModificationTime() != null) {
            stream.append(" modification: ");
            stream.append(getModificationTime().toString());
        }
        stream.append('\n');

        // build prefix
        final String spaces;
        // Indent is two spaces per level, so level 2 gives four spaces, and a nested record's
        // items print one level deeper than its label.
        if (level == 0) {
            spaces = "";
        } else {
            final char[] array = new char[level * 2];
            Arrays.fill(array, ' ');
            spaces = new String(array);
        }
        for (final Map.Entry<String, Object> e : getItems().entrySet()) {
            final Object val = e.getValue();
            // A list prints a header line with its name, then one "- " line per element at the
            // same indent.
            if (val instanceof List) {
                final List<?> list = (List<?>) val;
                stream.append(spaces);
                stream.append(e.getKey());
                stream.append(": \n");
                for (final Object o : list) {
                    print(stream, level, spaces, "- ", o);
                }
            } else {
                print(stream, level, spaces, e.getKey(), val);
            }
        }
    }

    private void print(Appendable stream, int level, final String spaces, final String label, final Object val) throws IOException {
        final RecordRef ref = val instanceof RecordRef ? (RecordRef) val : null;
        final Record rec = val instanceof Record ? (Record) val : null;
        stream.append(spaces);
        stream.append(label);
        // Adds "(spec)" for refs and records and the simple class name for other values, e.g. age
        // 30 prints "age(Integer): 30"; null values get no parentheses.
        if (val != null) {
            stream.append('(');
            if (ref != null)
                stream.append(ref.getSpecName());
            else if (rec != null)
                stream.append(rec.getSpecName());
            else
                stream.append(val.getClass().getSimpleName());
            stream.append(')');
        }
        stream.append(": ");
        if (ref != null) {
            // The ref's key is never null because the RecordRef constructor rejects it.
            stream.append(String.valueOf(ref.getKey().getValue()));
            stream.append('\n');
        } else if (rec != null)
            rec.print(stream, level + 1);
        else {
            stream.append(String.valueOf(val));
            stream.append('\n');
        }
    }
}
