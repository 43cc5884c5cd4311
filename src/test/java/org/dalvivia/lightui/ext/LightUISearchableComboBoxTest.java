package org.dalvivia.lightui.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.dalvivia.lightui.LightUIAutoCompleteComboBox;
import org.dalvivia.lightui.LightUIComboBoxElement;
import org.dalvivia.lightui.LightUILine;
import org.dordanex.ui.component.ComboLockedMode;
import org.dordanex.ui.component.combo.ISearchableComboCompletionThread;
import org.dordanex.ui.component.combo.ISearchableTextCombo;
import org.dordanex.ui.component.combo.MutableSearchableComboProvider;
import org.dordanex.ui.component.combo.SearchMode;
import org.dordanex.utils.cc.TruncatableList;
import org.junit.Test;

public class LightUISearchableComboBoxTest {

    private final List<String> items = new ArrayList<>(Arrays.asList("testtt", "testtt after", "c", "d"));

    private LightUISearchableComboBox<String> create(ComboLockedMode mode) {
        final LightUISearchableComboBox<String> combo = new LightUISearchableComboBox<>(mode);
        combo.setParser(ISearchableTextCombo.STRING_IDENTITY);
        combo.setItemProvider(new MutableSearchableComboProvider<String>() {
            @Override
            public List<String> getItems(String filter, int max) {
                final SearchMode.ComboMatcher m = ISearchableComboCompletionThread.createComboMatcher(SearchMode.MODE_CONTAINS, filter);
                return ISearchableComboCompletionThread.filter(new TruncatableList<>(items, false), (s) -> s, m, max).getList();
            }

            @Override
            public boolean providesItem(String o) {
                return items.contains(o);
            }

            @Override
            public void addItem(String item) {
                items.add(item);
            }

            @Override
            public void removeItem(String item) {
                items.remove(item);
            }
        });
        return combo;
    }

    // what the Swing combo sends when the user types
    private static LightUIAutoCompleteComboBox type(LightUISearchableComboBox<?> combo, String text) {
        final LightUIAutoCompleteComboBox inner = combo.getChild(0, LightUILine.class).getChild(0, LightUIAutoCompleteComboBox.class);
        inner.fireUserActionPerformed("text-changed", Collections.singletonList(text));
        return inner;
    }

    @Test
    public void typingFiltersAndOnlyUnlockedAcceptsValuesOutsideTheList() {
        final LightUISearchableComboBox<String> locked = create(ComboLockedMode.LOCKED);
        final LightUIAutoCompleteComboBox inner = type(locked, "TT");
        assertNull(locked.getValue());
        assertFalse(locked.getValidState().isValid());
        final List<LightUIComboBoxElement> found = inner.getItems("TT").getElements();
        assertEquals(Arrays.asList("testtt", "testtt after"), found.stream().map(LightUIComboBoxElement::getValue1).collect(Collectors.toList()));
        // the user picks the second item
        inner.setSelectedId(found.get(1).getId());
        assertEquals("testtt after", locked.getValue());
        assertTrue(locked.getValidState().isValid());

        locked.setValue("Nouvelle valeur");
        assertNull(locked.getValue());
        assertFalse(locked.getValidState().isValid());
        assertEquals("Nouvelle valeur", inner.getFilter());

        final LightUISearchableComboBox<String> unlocked = create(ComboLockedMode.UNLOCKED);
        unlocked.setValue("Nouvelle valeur");
        assertEquals("Nouvelle valeur", unlocked.getValue());
        type(unlocked, "zz");
        assertEquals("zz", unlocked.getValue());
        assertTrue(unlocked.getValidState().isValid());
    }

    @Test
    public void editableListTakesTheTypedText() {
        final LightUISearchableComboBox<String> combo = create(ComboLockedMode.LOCKED_LIST_EDITABLE);
        final LightUIAutoCompleteComboBox inner = type(combo, "neuf");
        assertNull(combo.getValue());
        // "Ajouter à la liste"
        inner.fireUserActionPerformed("menu-item-pressed", Collections.singletonList(inner.getMenuItems().get(0).getUUID()));
        assertTrue(this.items.contains("neuf"));
        assertEquals("neuf", combo.getValue());
        assertTrue(combo.getValidState().isValid());
    }
}
