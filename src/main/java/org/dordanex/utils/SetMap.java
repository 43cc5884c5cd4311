package org.dordanex.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map whose values are sets.
 * 
 * @param <K> type of keys.
 * @param <V> type of the values in the sets.
 */
public class SetMap<K, V> extends CollectionMap2<K, Set<V>, V> {

    public SetMap(final Mode mode) {
        // HashSet::new is the factory handed to the base class for value sets.
        super(new HashMap<K, Set<V>>(), mode, HashSet::new);
    }

    @Override
    public final Map<K, Set<V>> convertToUnmodifiableMap() {
        // Each set is wrapped unmodifiable in a copy, then the copied map is wrapped as well.
        return unmodifiable(this.copyTo(this.createCopyMap(), Collections::unmodifiableSet));
    }
}
