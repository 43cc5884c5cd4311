/*
 * Checks that the combo completion filter, using a contains matcher for "EL", ignores case and
 * accents and stops at a maximum count. When it stops with matches left over, it marks the result
 * as truncated.
 */
package org.dordanex.ui.component.combo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.dordanex.utils.cc.TruncatableList;
import org.junit.Test;

public class ISearchableComboCompletionThreadTest {

    @Test
    public void filterIgnoresCaseAndAccentsAndTruncates() {
        final TruncatableList<String> l = new TruncatableList<>(Arrays.asList("Élan", "pelage", "rien", "appel"), false);
        final SearchMode.ComboMatcher m = ISearchableComboCompletionThread.createComboMatcher(SearchMode.MODE_CONTAINS, "EL");
        // The limit is 2. "Élan" matches regardless of accent and case, "pelage" contains "el",
        // "rien" does not match, and "appel" is a third match left over, so the result is
        // truncated. With a limit of 3, exactly the three matches fit and the result is not
        // truncated.
        final TruncatableList<String> res = ISearchableComboCompletionThread.filter(l, (s) -> s, m, 2);
        assertEquals(Arrays.asList("Élan", "pelage"), res.getList());
        assertTrue(res.isTruncated());
        assertFalse(ISearchableComboCompletionThread.filter(l, (s) -> s, m, 3).isTruncated());
    }
}
