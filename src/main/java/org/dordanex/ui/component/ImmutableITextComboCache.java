/*
 * Serves a fixed list of text entries, unchanged, on every read. It is always valid and cannot be
 * modified.
 */
package org.dordanex.ui.component;

import java.util.Arrays;
import java.util.List;

public class ImmutableITextComboCache implements ITextComboCache {

    private final List<String> cache;


    public ImmutableITextComboCache(String... cache) {
        this(Arrays.asList(cache));
    }

    public ImmutableITextComboCache(List<String> cache) {
        this.cache = cache;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public final List<String> getCache() {
        // Delegates to loadCache(true), and loadCache ignores its flag, so both return the list
        // given at construction.
        return loadCache(true);
    }


    @Override
    public List<String> loadCache(boolean dsCache) {
        return cache;
    }
}
