package org.dalvivia.lightui.swing.spreadsheet;

/**
 * A single reversible edit.
 */
public interface SpreadsheetEdit {
    /**
     * Must reverse exactly what redo applies, so the two can alternate any number of times.
     */
    void undo();

    void redo();

    String getName();
}
