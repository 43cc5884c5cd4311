/*
 * Records the cells cleared by one action, each with its previous JSON state, and later replays
 * the clear or restores those states as a single undo step. Callers add entries with
 * addClearedCell and can skip registering the edit when isEmpty is true. Undo and redo each end
 * with one refresh and one sheet-change event.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.util.ArrayList;
import java.util.List;

import org.dordanex.json.JSONObject;
import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetCell;
import org.dalvivia.lightui.spreadsheet.SheetRow;

/**
 * Edition globale pour l'action "Effacer le contenu".
 * <p>
 * Contrairement a {@link CellEditEdit} qui restaure une seule cellule, cette edition mémorise
 * l'état "avant" de toutes les cellules touchées par une selection puis les {@link SheetCell#setBlank()
 * efface}. L'undo restaure ces JSONObject bruts en un seul pas.
 * </p>
 */
public class ClearCellsEdit implements SpreadsheetEdit {

    /**
     * Holds the position and prior state of one cleared cell; entries are kept and replayed in the
     * order they were added.
     */
    private static final class Entry {
        private final int row;
        private final int col;
        /** État avant l'effacement. */
        private final JSONObject previousState;

        private Entry(int row, int col, JSONObject previousState) {
            this.row = row;
            this.col = col;
            this.previousState = previousState;
        }
    }

    private final Sheet sheet;
    private final LightSpreadsheetTab tab;
    private final List<Entry> entries = new ArrayList<>();

    public ClearCellsEdit(Sheet sheet, LightSpreadsheetTab tab) {
        this.sheet = sheet;
        this.tab = tab;
    }

    public void addClearedCell(int row, int col, JSONObject previousState) {
        this.entries.add(new Entry(row, col, previousState));
    }

    /**
     * True when no cell was recorded, which lets the caller avoid pushing an edit that would do
     * nothing.
     */
    public boolean isEmpty() {
        return this.entries.isEmpty();
    }

    /**
     * Undo recreates any missing row or cell before loading its saved state, so that the state is
     * put back even if the cell no longer exists.
     */
    @Override
    public void undo() {
        int size = this.entries.size();
        for (int i = 0; i < size; i++) {
            Entry entry = this.entries.get(i);
            SheetRow row = this.sheet.getRow(entry.row);
            if (row == null) {
                row = this.sheet.createRow(entry.row);
            }
            SheetCell cell = row.getCell(entry.col);
            if (cell == null) {
                cell = row.createCell(entry.col);
            }
            cell.fromJSON(entry.previousState);
        }

        this.tab.refresh();
        this.tab.fireSheetChanged();
    }

    /**
     * Redo only blanks cells that still exist; a missing row or cell is skipped rather than
     * created, since there is nothing in it to clear.
     */
    @Override
    public void redo() {
        int size = this.entries.size();
        for (int i = 0; i < size; i++) {
            Entry entry = this.entries.get(i);
            SheetRow row = this.sheet.getRow(entry.row);
            if (row == null) {
                continue;
            }
            SheetCell cell = row.getCell(entry.col);
            if (cell != null) {
                cell.setBlank();
            }
        }

        this.tab.refresh();
        this.tab.fireSheetChanged();
    }

    @Override
    public String getName() {
        return "Effacer le contenu";
    }
}
