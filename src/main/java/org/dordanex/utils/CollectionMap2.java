package org.dordanex.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * A map whose values are collections, created when a key is first added to.
 * 
 * @param <K> type of keys.
 * @param <C> type of the collections.
 * @param <V> type of the values in the collections.
 */
public abstract class CollectionMap2<K, C extends Collection<V>, V> {

    /**
     * What a <code>null</code> collection means.
     */
    public static enum Mode {
        /** A <code>null</code> collection is refused. */
        NULL_FORBIDDEN,
        /** A <code>null</code> collection means every value. */
        NULL_MEANS_ALL
    }

    /**
     * A key mapped to null has a null collection, which only put can store.
     */
    private final Map<K, C> map;
    private final Mode mode;
    private final Supplier<C> createColl;

    /**
     * createColl must return a new collection at each call: it becomes the collection of one key.
     */
    protected CollectionMap2(final Map<K, C> map, final Mode mode, final Supplier<C> createColl) {
        this.map = map;
        this.mode = mode;
        this.createColl = createColl;
    }

    /**
     * Creates and stores the collection on first use, so adding to a new key adds that key.
     */
    private C getCollection(final K key) {
        C res = this.map.get(key);
        if (res == null) {
            res = this.createColl.get();
            this.map.put(key, res);
        }
        return res;
    }

    public final CollectionMap2<K, C, V> add(final K key, final V value) {
        // A null collection stays null and takes no values: with NULL_MEANS_ALL it already means
        // every value.
        if (this.map.containsKey(key) && this.map.get(key) == null)
            return this;
        this.getCollection(key).add(value);
        return this;
    }

    /**
     * Returns the stored collection itself, not a copy; null both for an absent key and a null
     * collection, containsKey tells them apart.
     */
    public final C get(final K key) {
        return this.map.get(key);
    }

    public final boolean containsKey(final K key) {
        return this.map.containsKey(key);
    }

    /**
     * A live view of the map: changes through it change this map.
     */
    public final Set<Map.Entry<K, C>> entrySet() {
        return this.map.entrySet();
    }

    /**
     * Counts keys, including those with null or empty collections.
     */
    public final int size() {
        return this.map.size();
    }

    /**
     * An unmodifiable copy, keeping the key order of this map.
     * 
     * @return the keys and their unmodifiable collections.
     */
    public abstract Map<K, C> convertToUnmodifiableMap();

    /**
     * Null collections are copied as null; the others go through unmodifiable.
     */
    protected final <M extends Map<K, C>> M copyTo(final M res, final java.util.function.Function<C, C> unmodifiable) {
        for (final Map.Entry<K, C> e : this.map.entrySet())
            res.put(e.getKey(), e.getValue() == null ? null : unmodifiable.apply(e.getValue()));
        return res;
    }

    protected final Map<K, C> createCopyMap() {
        // Only a LinkedHashMap gives its order to the copy; any other map gives a HashMap, with no
        // set order.
        return this.map instanceof LinkedHashMap ? new LinkedHashMap<K, C>() : new HashMap<K, C>();
    }

    protected static final <K, C> Map<K, C> unmodifiable(final Map<K, C> m) {
        return Collections.unmodifiableMap(m);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + this.map;
    }

    /**
     * Adds values to the collection of a key. If that collection is <code>null</code> (i.e. all
     * values with {@link Mode#NULL_MEANS_ALL}), it stays so.
     * 
     * @param key the key.
     * @param values the values to add.
     * @return this.
     */
    public final CollectionMap2<K, C, V> addAll(final K key, final Collection<? extends V> values) {
        // Same rule as add: a null collection is left null.
        if (this.map.containsKey(key) && this.map.get(key) == null)
            return this;
        this.getCollection(key).addAll(values);
        return this;
    }

    /**
     * Replaces the collection of a key.
     * 
     * @param key the key.
     * @param values the new collection, <code>null</code> only with {@link Mode#NULL_MEANS_ALL}.
     * @return the previous collection.
     */
    public final C put(final K key, final C values) {
        // The mode is checked only here: only put can store a null collection.
        if (values == null && this.mode == Mode.NULL_FORBIDDEN)
            throw new IllegalArgumentException("Null collection for " + key);
        // The previous collection, null when the key was absent.
        return this.map.put(key, values);
    }
}
