package org.dordanex.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for collections.
 */
public class CollectionUtils {

    /**
     * An unmodifiable copy of a collection.
     * 
     * @param <T> the type of items.
     * @param c the collection to copy.
     * @return an unmodifiable list with the items of <code>c</code> in its order.
     */
    public static <T> List<T> toImmutableList(final Collection<? extends T> c) {
        return Collections.unmodifiableList(new ArrayList<T>(c));
    }
}
