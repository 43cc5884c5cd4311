package org.dordanex.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map whose values are lists.
 * 
 * @param <K> type of keys.
 * @param <V> type of the values in the lists.
 */
public class ListMap<K, V> extends CollectionMap2<K, List<V>, V> {

    public static <K, V> ListMap<K, V> decorate(final Map<K, List<V>> m) {
        return new ListMap<K, V>(m, Mode.NULL_FORBIDDEN);
    }

    public ListMap() {
        this(new HashMap<K, List<V>>(), Mode.NULL_FORBIDDEN);
    }

    public ListMap(final Map<K, List<V>> m, final Mode mode) {
        // ArrayList::new is the factory handed to the base class for value lists.
        super(m, mode, ArrayList::new);
    }

    @Override
    public final Map<K, List<V>> convertToUnmodifiableMap() {
        // Each list is wrapped unmodifiable in a copy, then the copied map is wrapped as well.
        return unmodifiable(this.copyTo(this.createCopyMap(), Collections::unmodifiableList));
    }
}
