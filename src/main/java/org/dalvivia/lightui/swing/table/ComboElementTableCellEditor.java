package org.dalvivia.lightui.swing.table;

import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import org.dordanex.utils.ui.StringWithId;

/**
 * Edits a cell by choosing among the values of a combo, whose values may arrive later through the
 * cache of the panel (see {@link #cacheUpdatedForId(String, Object)}).
 */
public class ComboElementTableCellEditor extends DefaultCellEditor implements CacheListener {

    private static final long serialVersionUID = 1L;
    private final String id;
    private final JComboBox<StringWithId> combo;

    /**
     * @param id the id of the combo values.
     * @param defaultValue the value before the values are known, may be <code>null</code>.
     * @param minSize the minimum width of the combo, in characters, <code>null</code> for none.
     */
    @SuppressWarnings("unchecked")
    public ComboElementTableCellEditor(String id, StringWithId defaultValue, Integer minSize) {
        // DefaultCellEditor keeps this combo as its editing component, which is why the cast below
        // holds.
        super(new JComboBox<StringWithId>());
        this.id = id;
        this.combo = (JComboBox<StringWithId>) this.getComponent();
        if (defaultValue != null) {
            this.combo.addItem(defaultValue);
        }
        // The combo is sized from a prototype of minSize letters "m" instead of from its items.
        // Zero or negative sizes leave the default sizing.
        if (minSize != null && minSize > 0) {
            this.combo.setPrototypeDisplayValue(new StringWithId(-1, "m".repeat(minSize)));
        }
    }

    public void setComboValues(List<StringWithId> values) {
        final Object selected = this.combo.getSelectedItem();
        this.combo.setModel(new DefaultComboBoxModel<>(values.toArray(new StringWithId[0])));
        // The previous selection is restored only if an equal value is in the new list. Otherwise
        // the uneditable combo keeps the first new value, which the new model selects.
        this.combo.setSelectedItem(selected);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void cacheUpdatedForId(String id, Object content) {
        // Updates arrive for every id, so only those for this editor's id are applied. Content for
        // that id must be a List, and its elements are not checked here.
        if (this.id.equals(id)) {
            this.setComboValues((List<StringWithId>) content);
        }
    }
}
