package org.dordanex.ui.component.combo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dordanex.ui.component.ComboLockedMode;
import org.dordanex.utils.cc.TruncatableList;
import org.junit.Test;

public class SearchableComboModelTest {

    // holds the selection and checks the source, as the combo user interfaces do
    static final class Combo extends SearchableComboModel<String, Object> {
        final List<String> source = new ArrayList<>(Arrays.asList("testtt", "c", "dup"));
        final List<Object> values = new ArrayList<>();
        ISearchableComboItem<String> sel;

        Combo(ComboLockedMode mode) {
            super(mode, null, "effacer");
            setParser(ISearchableTextCombo.STRING_IDENTITY);
            addValueListener((evt) -> this.values.add(evt.getNewValue()));
        }

        @Override
        protected ISearchableComboItem<String> getSelection() {
            return this.sel;
        }

        @Override
        protected void setSelection(ISearchableComboItem<String> v) {
            this.sel = v;
            selectionChanged();
            if (getMode().valueMustBeInList() && v != null && !isSelectionInSource())
                setSelectionInSource(this.source.contains(v.getOriginal()));
        }

        @Override
        protected void selectionChanged() {
            updateValidState(true);
        }

        @Override
        protected boolean isValueInList(String v) {
            return isSelectionInSource();
        }
    }

    @Test
    public void lockedRefusesTextOutsideItsList() {
        final Combo locked = new Combo(ComboLockedMode.LOCKED);
        locked.textChanged("zz");
        assertFalse(locked.getValidState().isValid());
        assertNull(locked.getValue());
        locked.textChanged("c");
        assertTrue(locked.getValidState().isValid());
        assertEquals("c", locked.getValue());
        assertEquals(Arrays.asList("c"), locked.values);

        final Combo unlocked = new Combo(ComboLockedMode.UNLOCKED);
        unlocked.setValue("Nouvelle valeur");
        assertTrue(unlocked.getValidState().isValid());
        assertEquals("Nouvelle valeur", unlocked.getValue());
    }

    @Test
    public void pickedItemIsTheValueAndEmptyItemClears() {
        final Combo combo = new Combo(ComboLockedMode.LOCKED);
        final ISearchableComboItem<String> empty = combo.getPreItems(true).get(0);
        assertEquals("effacer", empty.asString());
        assertTrue(combo.getPreItems(false).isEmpty());
        combo.setComboItemFromSource(combo.createItem("dup"));
        assertEquals("dup", combo.getValue());
        combo.setComboItemFromSource(empty);
        assertNull(combo.sel);
        assertEquals(Arrays.asList("dup", null), combo.values);
    }

    @Test
    public void textThatDoesNotParseIsInvalid() {
        final Combo combo = new Combo(ComboLockedMode.UNLOCKED);
        combo.setParser((s) -> {
            throw new IllegalArgumentException("not a number");
        });
        combo.textChanged("abc");
        assertFalse(combo.getParsedValue().hasValue());
        assertTrue(combo.getValidState().getValidationText().contains("not a number"));
    }

    @Test
    public void filterIgnoresCaseAndAccentsAndTruncates() {
        final TruncatableList<String> l = new TruncatableList<>(Arrays.asList("Élan", "pelage", "rien", "appel"), false);
        final SearchMode.ComboMatcher m = ISearchableComboCompletionThread.createComboMatcher(SearchMode.MODE_CONTAINS, "EL");
        final TruncatableList<String> res = ISearchableComboCompletionThread.filter(l, (s) -> s, m, 2);
        assertEquals(Arrays.asList("Élan", "pelage"), res.getList());
        assertTrue(res.isTruncated());
        assertFalse(ISearchableComboCompletionThread.filter(l, (s) -> s, m, 3).isTruncated());
    }
}
