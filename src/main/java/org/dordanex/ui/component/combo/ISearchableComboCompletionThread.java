package org.dordanex.ui.component.combo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.dordanex.utils.cc.TruncatableList;

/**
 * Filtering that completion threads of searchable combos do on a list of items.
 */
public interface ISearchableComboCompletionThread {

    public static SearchMode.ComboMatcher createComboMatcher(SearchMode mode, String filter) {
        return mode.createMatcher(filter);
    }

    /**
     * The items whose text matches.
     * 
     * @param l the items.
     * @param toString the text of an item.
     * @param matcher which texts match.
     * @param max the maximum number of items returned.
     * @return at most <code>max</code> matching items, in the order of <code>l</code>, truncated
     *         if more items match or if <code>l</code> itself was truncated.
     */
    public static <T> TruncatableList<T> filter(TruncatableList<T> l, Function<T, String> toString, SearchMode.ComboMatcher matcher, int max) {
        final List<T> res = new ArrayList<>();
        // A truncated input stays truncated, even with fewer than max matches.
        boolean truncated = l.isTruncated();
        for (final T item : l.getList()) {
            if (matcher.match(toString.apply(item))) {
                // Checked before adding, so truncation needs one match past max: exactly max
                // matches from an untruncated list give a list that is not truncated.
                if (res.size() == max) {
                    truncated = true;
                    break;
                }
                res.add(item);
            }
        }
        return new TruncatableList<>(res, truncated);
    }
}
