package org.dordanex.ui.component.combo;

/**
 * A source whose items the user can change from the combo.
 * 
 * @param <T> type of the items.
 */
public interface MutableSearchableComboProvider<T> extends SearchableComboProvider<T> {

    void addItem(T item);

    void removeItem(T item);
}
