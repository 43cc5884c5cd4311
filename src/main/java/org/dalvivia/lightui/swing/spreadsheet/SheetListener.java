/*
 * Callback contract: sheetChanged covers the whole sheet, cellsChanged lists the affected cells.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.util.List;

import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetCell;

public interface SheetListener {
    void sheetChanged(Sheet sheet);

    void cellsChanged(Sheet sheet, List<SheetCell> cells);
}
