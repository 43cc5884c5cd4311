package org.dalvivia.lightui;

/**
 * An item of the menu of a {@link LightUIAutoCompleteComboBox}, pressing it fires its action
 * listeners.
 */
public class LightUIComboBoxMenuItem extends LightUIElement {

    private static final long serialVersionUID = 1L;

    public LightUIComboBoxMenuItem(String label) {
        super();
        this.setType(TYPE_COMBOBOX_MENU_ITEM);
        // The label is the menu text. The combo finds the item by UUID, not by label.
        this.setLabel(label);
    }
}
