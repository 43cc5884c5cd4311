/*
 * Holds a list of text entries for a combo box. Changes are optional.
 */
package org.dordanex.ui.component;

import java.util.List;

public interface ITextComboCache {
    boolean isValid();

    List<String> loadCache(boolean dsCache);

    List<String> getCache();

    /**
     * The cache is read-only unless overridden: this returns false, and addToCache and
     * deleteFromCache throw UnsupportedOperationException.
     */
    default boolean canModifyCache() {
        return false;
    }

    default void addToCache(String text) {
        throw new UnsupportedOperationException();
    }

    default void deleteFromCache(String text) {
        throw new UnsupportedOperationException();
    }



}
