package org.dordanex.ui.component.combo;

import java.text.Normalizer;
import java.util.Locale;

/**
 * How the typed text is searched in the items of a combo. Case and accents are ignored.
 */
public final class SearchMode {

    /**
     * Tells whether an item matches the text typed by the user.
     */
    public static interface ComboMatcher {
        boolean match(String item);
    }

    /**
     * An item matches if it contains the typed text anywhere.
     */
    public static final SearchMode MODE_CONTAINS = new SearchMode();

    static String normalize(String s) {
        final String decomposed = Normalizer.normalize(s, Normalizer.Form.NFD);
        // Decomposing then dropping the marks turns é into e; the root locale keeps lowercasing
        // independent of the user's locale.
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private SearchMode() {
    }

    final ComboMatcher createMatcher(String filter) {
        final String normalizedFilter = normalize(filter);
        // A null item never matches; an empty filter matches every other item.
        return (item) -> item != null && normalize(item).contains(normalizedFilter);
    }
}
