package org.dordanex.ui.component.combo;

import java.util.List;

/**
 * The source of the items of a searchable combo.
 * 
 * @param <T> type of the items.
 */
public interface SearchableComboProvider<T> {

    /**
     * The items matching a filter.
     * 
     * @param filter the text typed by the user, empty for all items.
     * @param max the maximum number of items to return.
     * @return at most <code>max</code> items.
     * @throws Exception if the items couldn't be found.
     */
    List<T> getItems(String filter, int max) throws Exception;

    /**
     * Whether an item is in the source.
     * 
     * @param o an item.
     * @return <code>true</code> if the source has <code>o</code>.
     * @throws Exception if the source couldn't be searched.
     */
    boolean providesItem(T o) throws Exception;
}
