package org.dordanex.ui.component.combo;

/**
 * An item of a searchable combo : a value and how it is shown. Items are equal only to
 * themselves, two items may share the same value.
 * 
 * @param <T> type of the value.
 */
public class ISearchableComboItem<T> {

    /**
     * There is no equals() or hashCode(): items compare by identity, which the model relies on to
     * find its empty item.
     */
    private final T original;
    private final String text;
    private final String iconName;

    /**
     * Creates an item.
     * 
     * @param original the value.
     * @param s the text shown and searched.
     * @param icon the name of the icon shown beside the text, <code>null</code> for none.
     */
    public ISearchableComboItem(T original, String s, String icon) {
        this.original = original;
        this.text = s;
        this.iconName = icon;
    }

    public String asString() {
        return this.text;
    }

    public T getOriginal() {
        return this.original;
    }

    public String getIconName() {
        return this.iconName;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " '" + this.text + "' for " + this.original;
    }
}
