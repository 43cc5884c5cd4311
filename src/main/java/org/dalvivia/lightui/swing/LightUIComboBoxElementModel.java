package org.dalvivia.lightui.swing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import org.dalvivia.lightui.LightUIComboBoxElement;

/**
 * The items of a combo: the elements of a LightUIComboBox.
 */
public class LightUIComboBoxElementModel extends AbstractListModel<LightUIComboBoxElement> implements ComboBoxModel<LightUIComboBoxElement> {

    private static final long serialVersionUID = 1L;
    private final List<LightUIComboBoxElement> elements;
    private LightUIComboBoxElement selected;

    public LightUIComboBoxElementModel(final List<LightUIComboBoxElement> elements) {
        // The list is copied, so later changes to the caller's list neither reach this model nor
        // fire any event.
        this.elements = new ArrayList<>(elements);
    }

    @Override
    public int getSize() {
        return this.elements.size();
    }

    @Override
    public LightUIComboBoxElement getElementAt(int index) {
        return this.elements.get(index);
    }

    @Override
    public void setSelectedItem(Object item) {
        // Events fire only on a real change, so reselecting the same element notifies no one. The
        // index pair -1, -1 is how a ComboBoxModel reports a selection change.
        if (!Objects.equals(this.selected, item)) {
            // Any other non-null type throws ClassCastException here.
            this.selected = (LightUIComboBoxElement) item;
            this.fireContentsChanged(this, -1, -1);
        }
    }

    @Override
    public LightUIComboBoxElement getSelectedItem() {
        return this.selected;
    }

    /**
     * Select the element with the passed id.
     * 
     * @param id the id of an element, <code>null</code> to select nothing.
     * @return the selected element, <code>null</code> if none has this id.
     */
    public LightUIComboBoxElement setSelectedId(final Integer id) {
        LightUIComboBoxElement res = null;
        if (id != null) {
            for (final LightUIComboBoxElement e : this.elements) {
                // Calling equals on id keeps an element with a null id from throwing. On duplicate
                // ids the first element wins.
                if (id.equals(e.getId())) {
                    res = e;
                    break;
                }
            }
        }
        // This is reached even with null, so a null or unknown id clears the selection.
        this.setSelectedItem(res);
        return res;
    }
}
