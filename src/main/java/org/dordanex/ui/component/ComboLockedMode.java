package org.dordanex.ui.component;

/**
 * What a searchable combo accepts as value, and whether the user can change its list.
 */
public enum ComboLockedMode {

    /**
     * Only items of the list, which the user cannot change.
     */
    LOCKED(false, true),
    /**
     * Only items of the list, but the user can add the typed text to the list or remove the
     * selection from it.
     */
    LOCKED_LIST_EDITABLE(true, true),
    /**
     * Any text the parser accepts; the list only helps typing.
     */
    UNLOCKED(false, false),
    /**
     * Any text the parser accepts, and the user can add it to the list or remove the selection
     * from it.
     */
    UNLOCKED_LIST_EDITABLE(true, false);

    /**
     * Independent flags: an editable list says nothing about accepting values outside it.
     */
    private final boolean listMutable;
    private final boolean valueMustBeInList;

    /**
     * The argument order is listMutable then valueMustBeInList, so LOCKED is (false, true).
     */
    private ComboLockedMode(boolean listMutable, boolean valueMustBeInList) {
        this.listMutable = listMutable;
        this.valueMustBeInList = valueMustBeInList;
    }

    /**
     * Whether the user can add and remove items.
     * 
     * @return <code>true</code> if the list can be changed from the combo.
     */
    public final boolean isListMutable() {
        return this.listMutable;
    }

    /**
     * Whether a value outside the list is refused.
     * 
     * @return <code>true</code> if only items of the list are valid values.
     */
    public final boolean valueMustBeInList() {
        return this.valueMustBeInList;
    }
}
