package org.dordanex.utils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The differences between two maps, descending into values that are maps themselves.
 * 
 * @param <K> type of keys.
 */
public final class MapDiff<K> {

    /**
     * Compares two maps of maps.
     * 
     * @param before the first map.
     * @param after the second map.
     * @param outerName the name of the outer keys, e.g. "tables".
     * @param innerName the name of the inner keys, e.g. "fields".
     * @return the differences.
     */
    public static <K, K2, V> MapDiff<K> compare(final Map<K, ? extends Map<K2, V>> before, final Map<K, ? extends Map<K2, V>> after, final String outerName, final String innerName) {
        final Map<String, Object> res = new LinkedHashMap<>();
        // Outer keys are compared with equals. The added and removed sets are HashSets, so their
        // order isn't kept.
        final Set<K> removed = new HashSet<>(before.keySet());
        removed.removeAll(after.keySet());
        final Set<K> added = new HashSet<>(after.keySet());
        added.removeAll(before.keySet());
        if (!removed.isEmpty())
            res.put("removed " + outerName, removed);
        if (!added.isEmpty())
            res.put("added " + outerName, added);
        final Map<K, Object> changed = new LinkedHashMap<>();
        for (final Map.Entry<K, ? extends Map<K2, V>> e : before.entrySet()) {
            final Map<K2, V> afterInner = after.get(e.getKey());
            // Keys present only in before are already listed as removed, and equal inner maps
            // aren't reported.
            if (afterInner == null || afterInner.equals(e.getValue()))
                continue;
            final Map<String, Object> innerDiff = new LinkedHashMap<>();
            // The union of inner keys is used. A key missing on one side reads as null, so
            // "absent" and "mapped to null" look the same.
            final Set<K2> keys = new HashSet<>(e.getValue().keySet());
            keys.addAll(afterInner.keySet());
            for (final K2 k : keys) {
                final V b = e.getValue().get(k), a = afterInner.get(k);
                // With b={w=1} and a={w=2}, the entry is w="1 -> 2" and the outer value is "fields
                // {w=1 -> 2}".
                if (!Objects.equals(a, b))
                    innerDiff.put(String.valueOf(k), b + " -> " + a);
            }
            changed.put(e.getKey(), innerName + " " + innerDiff);
        }
        if (!changed.isEmpty())
            res.put("changed " + outerName, changed);
        return new MapDiff<K>(res);
    }

    private final Map<String, Object> diff;

    private MapDiff(final Map<String, Object> diff) {
        this.diff = diff;
    }

    public final Map<String, Object> toMap() {
        // This returns the internal map itself, not a copy.
        return this.diff;
    }

    @Override
    public String toString() {
        return this.diff.toString();
    }
}
