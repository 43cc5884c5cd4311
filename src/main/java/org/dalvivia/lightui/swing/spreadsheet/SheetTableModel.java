/*
 * Adapts a Sheet to a Swing table model, sizing the grid from the sheet's last visible row and
 * column and labelling columns A to Z, then AA onward. Reads go through getCellsAt, which yields
 * null for absent rows or cells, so empty positions show "" and stay editable. Writes go through
 * applyCellValue, which creates the row and cell on demand, stores a formula, number or text, and
 * compares DESIGNER-mode JSON snapshots taken before and after. setValueAt hands any resulting
 * CellEditEdit to the tab's undo history and then refreshes the tab.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.math.BigDecimal;

import javax.swing.table.AbstractTableModel;

import org.dordanex.json.JSONObject;
import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetCell;
import org.dalvivia.lightui.spreadsheet.SheetRow;

class SheetTableModel extends AbstractTableModel {
    private final Sheet sheet;
    private final LightSpreadsheetTab panel;

    public SheetTableModel(Sheet sheet, LightSpreadsheetTab panel) {
        this.sheet = sheet;
        this.panel = panel;
    }

    @Override
    public int getRowCount() {
        // Turns the last visible index into a count; last index 9 gives 10 rows.
        return sheet.getLastVisibleRowIndex() + 1;
    }

    @Override
    public int getColumnCount() {
        return sheet.getLastVisibleColumnIndex() + 1;
    }

    @Override
    public String getColumnName(int column) {
        return getColumnLabel(column);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        SheetCell cell = getCellsAt(rowIndex, columnIndex);
        if (cell == null)
            return "";

        return getCellDisplayValue(cell);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // The edit is recorded only when something changed, but the panel is refreshed in every
        // case.
        final CellEditEdit edit = this.applyCellValue(aValue, rowIndex, columnIndex);
        if (edit != null) {
            this.panel.addUndoableEdit(edit);
        }
        this.panel.refresh();
    }

    /**
     * Sets a cell value and returns the corresponding undoable edit, or {@code null} if nothing
     * changed. Does not record the edit in the undo stack and does not refresh the panel.
     */
    CellEditEdit applyCellValue(Object aValue, int rowIndex, int columnIndex) {
        SheetRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }

        SheetCell existingCell = row.getCell(columnIndex);
        // Taken before a missing cell is created, so editing a new cell yields a null
        // before-state.
        JSONObject before = existingCell != null ? existingCell.toJSON(Sheet.OperationMode.DESIGNER) : null;

        SheetCell cell = existingCell;
        if (cell == null) {
            cell = row.createCell(columnIndex);
        }

        // Null or empty input blanks the cell. "=A1+1" stores formula "A1+1", "12.50" becomes
        // BigDecimal 12.50, and "abc" fails BigDecimal parsing and is stored as text. " 12" with a
        // leading space also stays text, since BigDecimal rejects whitespace.
        if (aValue != null && !aValue.toString().isEmpty()) {
            String value = aValue.toString();
            if (value.startsWith("=")) {
                cell.setFormula(value.substring(1));
            } else {
                cell.setFormula(null); // Clear any previous formula
                // Try to infer type
                try {
                    BigDecimal numValue = new BigDecimal(value);
                    cell.setValue(numValue);
                } catch (NumberFormatException e) {
                    cell.setValue(value);
                }
            }
        } else {
            cell.setBlank();
        }

        JSONObject after = cell.toJSON(Sheet.OperationMode.DESIGNER);
        // Compares the JSON text; equal snapshots return null, so no undo entry is made.
        boolean changed = before == null ? after != null : !before.toString().equals(after.toString());
        if (!changed)
            return null;
        return new CellEditEdit(this.sheet, this.panel, rowIndex, columnIndex, before, after);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        SheetCell cell = getCellsAt(rowIndex, columnIndex);
        if (cell == null)
            return true;

        // Absent cells are editable; existing cells are editable only when not locked.
        return !cell.isLocked();
    }

    private String getCellDisplayValue(SheetCell cell) {
        return cell.getDisplayValue();
    }

    /**
     * Prefixes a formula with "=" so that committing the editor text through applyCellValue stores
     * it again as a formula instead of as its displayed result.
     */
    public String getCellEditValue(int rowIndex, int columnIndex) {
        SheetCell cell = getCellsAt(rowIndex, columnIndex);
        if (cell == null)
            return "";

        if (cell.getFormula() != null && !cell.getFormula().isBlank()) {
            return "=" + cell.getFormula();
        }
        return getCellDisplayValue(cell);
    }

    private String getColumnLabel(int column) {
        StringBuilder label = new StringBuilder();
        int col = column;
        // Bijective base 26: column 25 gives "Z"; 26 gives 'A', then col = 1 - 1 = 0 adds 'A', so
        // "AA"; 27 gives 'B' then 'A', so "AB".
        while (col >= 0) {
            label.insert(0, (char) ('A' + (col % 26)));
            col = (col / 26) - 1;
        }
        return label.toString();
    }

    /**
     * Null when either the row or the cell at that position does not exist.
     */
    public SheetCell getCellsAt(int rowIndex, int columnIndex) {
        SheetRow row = sheet.getRow(rowIndex);
        if (row == null)
            return null;
        return row.getCell(columnIndex);
    }
}
