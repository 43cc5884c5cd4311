/*
 * Keeps two last-in-first-out lists of SpreadsheetEdit. addEdit pushes onto the undo list and
 * empties the redo list. undo calls the newest edit's undo and moves it to the redo list, and redo
 * does the reverse; both do nothing when their list is empty.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Undo/redo history limited to a fixed amount of edits. Adding a new edit clears the redo stack.
 */
public class SpreadsheetUndoManager {
    private static final Logger LOGGER = Logger.getLogger(SpreadsheetUndoManager.class.getName());
    private static final int MAX_UNDO_COUNT = 100;

    private final List<SpreadsheetEdit> undoStack = new ArrayList<>();
    private final List<SpreadsheetEdit> redoStack = new ArrayList<>();

    public void addEdit(SpreadsheetEdit edit) {
        this.undoStack.add(edit);
        this.redoStack.clear();
        // Only the oldest entry is dropped. Since undo and redo just move edits between the lists,
        // the two lists together never hold more than 100 edits.
        if (this.undoStack.size() > MAX_UNDO_COUNT) {
            this.undoStack.remove(0);
        }
        LOGGER.fine("Edit added: " + edit.getName());
    }

    public boolean canUndo() {
        return !this.undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !this.redoStack.isEmpty();
    }

    public void undo() {
        if (!this.canUndo())
            return;

        final SpreadsheetEdit edit = this.undoStack.remove(this.undoStack.size() - 1);
        edit.undo();
        this.redoStack.add(edit);
        LOGGER.fine("Undo: " + edit.getName());
    }

    public void redo() {
        if (!this.canRedo())
            return;

        final SpreadsheetEdit edit = this.redoStack.remove(this.redoStack.size() - 1);
        edit.redo();
        this.undoStack.add(edit);
        LOGGER.fine("Redo: " + edit.getName());
    }

    public void clear() {
        this.undoStack.clear();
        this.redoStack.clear();
    }
}
