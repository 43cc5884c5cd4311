/*
 * Addresses each cell by row and column and stores the JSON state of the cell before and after the
 * fill. Undo writes every before state and redo writes every after state. Each is followed by a
 * single refresh and a single sheet-changed notification on the tab. Both directions go through
 * the entries in the order they were recorded. So if the same cell is recorded twice, the later
 * entry sets its final state on both undo and redo.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.util.ArrayList;
import java.util.List;

import org.dordanex.json.JSONObject;
import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetCell;
import org.dalvivia.lightui.spreadsheet.SheetRow;

/**
 * An undoable edit that remembers, for each filled cell, its content before and after the fill, so
 * undo/redo restores the cells <i>individually</i>. A {@code null} state blanks the cell.
 */
public class FillCellsEdit implements SpreadsheetEdit {

    private static final class Entry {
        private final int row;
        private final int col;
        private final JSONObject before;
        private final JSONObject after;

        private Entry(int row, int col, JSONObject before, JSONObject after) {
            this.row = row;
            this.col = col;
            this.before = before;
            this.after = after;
        }
    }

    private final Sheet sheet;
    private final LightSpreadsheetTab tab;
    private final List<Entry> entries = new ArrayList<Entry>();

    public FillCellsEdit(Sheet sheet, LightSpreadsheetTab tab) {
        this.sheet = sheet;
        this.tab = tab;
    }

    /**
     * Records the content of a cell before and after the fill.
     */
    public void addFilledCell(int row, int col, JSONObject before, JSONObject after) {
        // Entries are appended without checking for duplicates. A null before or after makes that
        // direction blank the cell.
        this.entries.add(new Entry(row, col, before, after));
    }

    public boolean isEmpty() {
        return this.entries.isEmpty();
    }

    @Override
    public void undo() {
        for (int i = 0, n = this.entries.size(); i < n; i++) {
            Entry e = this.entries.get(i);
            restore(e.row, e.col, e.before);
        }
        // The tab is refreshed and notified once, after all cells are written, not once per cell.
        this.tab.refresh();
        this.tab.fireSheetChanged();
    }

    @Override
    public void redo() {
        for (int i = 0, n = this.entries.size(); i < n; i++) {
            Entry e = this.entries.get(i);
            restore(e.row, e.col, e.after);
        }
        this.tab.refresh();
        this.tab.fireSheetChanged();
    }

    /**
     * Creates a missing row or cell first, so a state can be written back even if the row or cell
     * no longer exists.
     */
    private void restore(int row, int col, JSONObject state) {
        SheetRow sheetRow = this.sheet.getRow(row);
        if (sheetRow == null) {
            sheetRow = this.sheet.createRow(row);
        }
        SheetCell cell = sheetRow.getCell(col);
        if (cell == null) {
            cell = sheetRow.createCell(col);
        }
        if (state == null) {
            cell.setBlank();
        } else {
            cell.fromJSON(state);
        }
    }

    @Override
    public String getName() {
        return "Remplissage";
    }
}
