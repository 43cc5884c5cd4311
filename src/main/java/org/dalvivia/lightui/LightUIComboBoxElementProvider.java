package org.dalvivia.lightui;

/**
 * Provides the items of a {@link LightUIAutoCompleteComboBox}.
 */
public interface LightUIComboBoxElementProvider {

    /**
     * @param filter the text typed by the user, <code>null</code> for all items.
     * @return the items matching filter.
     */
    LightUIComboBoxElementList getItems(String filter);

    /**
     * @param id the id of an item.
     * @return the item with this id.
     */
    LightUIComboBoxElement createFromComboBoxElementId(Integer id);
}
