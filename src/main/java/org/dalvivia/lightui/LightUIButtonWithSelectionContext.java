package org.dalvivia.lightui;

/**
 * A button whose action applies to the rows selected in a table.
 */
public class LightUIButtonWithSelectionContext extends LightUIButton {

    private static final long serialVersionUID = 1L;

    private final RowSelectionSpec tableSelection;

    public LightUIButtonWithSelectionContext(RowSelectionSpec tableSelection) {
        super();
        // The selection spec is kept as given and fixed for the button's lifetime.
        this.tableSelection = tableSelection;
    }

    public RowSelectionSpec getTableSelection() {
        return this.tableSelection;
    }
}
