package org.dalvivia.lightui;

import java.util.List;

/**
 * Items of a combo, possibly only the first ones of a longer list.
 */
public class LightUIComboBoxElementList {

    private final List<LightUIComboBoxElement> elements;
    private final boolean truncated;
    /**
     * null until setSelectedItem is called.
     */
    private LightUIComboBoxElement selectedItem;

    /**
     * @param elements the items.
     * @param truncated <code>true</code> if more items matched than the ones given.
     */
    public LightUIComboBoxElementList(List<LightUIComboBoxElement> elements, boolean truncated) {
        // The list is kept as given, not copied.
        this.elements = elements;
        this.truncated = truncated;
    }

    public List<LightUIComboBoxElement> getElements() {
        return this.elements;
    }

    public boolean isTruncated() {
        return this.truncated;
    }

    /**
     * @return the item to show as selected, <code>null</code> if none.
     */
    public LightUIComboBoxElement getSelectedItem() {
        return this.selectedItem;
    }

    public void setSelectedItem(LightUIComboBoxElement selectedItem) {
        this.selectedItem = selectedItem;
    }

    @Override
    public String toString() {
        // For example, "[a, b]..." when truncated.
        return this.elements + (this.truncated ? "..." : "");
    }
}
