/*
 * An undoable edit for one cell that stores the cell's JSON state before and after a change and
 * writes one or the other back into the sheet. Undo and redo share restore, which first recreates
 * a missing row or cell, then refreshes the tab and fires a sheet change.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import org.dordanex.json.JSONObject;
import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetCell;
import org.dalvivia.lightui.spreadsheet.SheetRow;

public class CellEditEdit implements SpreadsheetEdit {
    private final Sheet sheet;
    private final LightSpreadsheetTab tab;
    private final int row;
    private final int col;
    /**
     * Either state may be null, in which case the cell is blanked instead of loaded.
     */
    private final JSONObject before;
    private final JSONObject after;

    public CellEditEdit(Sheet sheet, LightSpreadsheetTab tab, int row, int col, JSONObject before, JSONObject after) {
        this.sheet = sheet;
        this.tab = tab;
        this.row = row;
        this.col = col;
        this.before = before;
        this.after = after;
    }

    @Override
    public void undo() {
        this.restore(this.before);
    }

    @Override
    public void redo() {
        this.restore(this.after);
    }

    /**
     * A missing row or cell is created so the state can be written even when it does not exist at
     * replay time, and a null state blanks the cell instead of removing it. The data is written
     * before refresh so that the view and the sheet-change listeners see the restored value.
     */
    private void restore(JSONObject state) {
        SheetRow sheetRow = this.sheet.getRow(this.row);
        if (sheetRow == null) {
            sheetRow = this.sheet.createRow(this.row);
        }

        SheetCell cell = sheetRow.getCell(this.col);
        if (cell == null) {
            cell = sheetRow.createCell(this.col);
        }

        if (state == null) {
            cell.setBlank();
        } else {
            cell.fromJSON(state);
        }

        this.tab.refresh();
        this.tab.fireSheetChanged();
    }

    @Override
    public String getName() {
        return "Modifier la cellule";
    }
}
