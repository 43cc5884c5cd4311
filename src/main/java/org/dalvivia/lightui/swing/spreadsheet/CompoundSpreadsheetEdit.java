package org.dalvivia.lightui.swing.spreadsheet;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups several {@link SpreadsheetEdit}s into a single undoable step. Undo runs the edits in
 * reverse order, redo in the order they were added.
 */
public class CompoundSpreadsheetEdit implements SpreadsheetEdit {

    private final String name;
    private final List<SpreadsheetEdit> edits = new ArrayList<SpreadsheetEdit>();

    public CompoundSpreadsheetEdit(String name) {
        this.name = name;
    }

    /**
     * Edits are kept in insertion order, which undo walks backwards and redo walks forwards.
     */
    public void addEdit(SpreadsheetEdit edit) {
        this.edits.add(edit);
    }

    /**
     * Lets callers skip recording a step that holds no edit.
     */
    public boolean isEmpty() {
        return this.edits.isEmpty();
    }

    @Override
    public void undo() {
        // Reverse order, so each edit is undone on the state it left behind.
        for (int i = this.edits.size() - 1; i >= 0; i--) {
            this.edits.get(i).undo();
        }
    }

    @Override
    public void redo() {
        for (int i = 0, size = this.edits.size(); i < size; i++) {
            this.edits.get(i).redo();
        }
    }

    @Override
    public String getName() {
        return this.name;
    }
}
