/*
 * Keeps the cells of one spreadsheet row in a map keyed by column index, plus the row's number and
 * height. Every path that adds or moves a cell also updates that cell's own row and column
 * indexes, so they agree with the map key and the row number. toJSON writes the row and its cells,
 * and fromJSON rebuilds them. insertColumn and removeColumn shift cells sideways by re-keying the
 * map.
 */
package org.dalvivia.lightui.spreadsheet;

import java.util.HashMap;
import java.util.Map;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;

public class SheetRow {

    public static final int DEFAULT_HEIGHT = 24;
    private int rowNum;
    /**
     * A sparse map: only columns that hold a cell have entries, and a HashMap gives no column
     * order when iterated.
     */
    private final Map<Integer, SheetCell> cells = new HashMap<>();
    private int height = DEFAULT_HEIGHT;

    public SheetRow(int rowNum) {
        this.rowNum = rowNum;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Overwrites the cell's own row and column indexes, so a cell moved here from elsewhere takes
     * on this position. Any earlier cell in that column is replaced.
     */
    public void setCell(int columnIndex, SheetCell cell) {
        cell.setRowIndex(this.rowNum);
        cell.setColumnIndex(columnIndex);
        this.cells.put(columnIndex, cell);

    }

    public JSONObject toJSON(Sheet.OperationMode mode) {
        final JSONObject obj = new JSONObject();
        obj.put("index", this.rowNum); //$NON-NLS-1$
        if (height != DEFAULT_HEIGHT) {
            obj.put("height", height); //$NON-NLS-1$
        }
        if (!cells.isEmpty()) {
            final JSONArray array = new JSONArray();
            for (Map.Entry<Integer, SheetCell> entry : this.cells.entrySet()) {
                JSONObject cellJson = entry.getValue().toJSON(mode);
                // Writes the map key over the cell's own "col", so the key used by fromJSON is
                // always the map position.
                cellJson.put("col", entry.getKey()); //$NON-NLS-1$
                array.add(cellJson);
            }
            obj.put("cells", array); //$NON-NLS-1$
            return obj;
        }
        return obj;
    }

    public void fromJSON(JSONObject json) {
        this.rowNum = json.getInt("index"); //$NON-NLS-1$
        this.height = json.optInt("height", DEFAULT_HEIGHT); //$NON-NLS-1$
        this.cells.clear();
        JSONArray cellsArray = json.optJSONArray("cells"); //$NON-NLS-1$
        if (cellsArray != null) {
            final int size = cellsArray.size();
            for (int i = 0; i < size; i++) {
                final JSONObject cellJson = cellsArray.getJSONObject(i);
                int colIndex = cellJson.getInt("col"); //$NON-NLS-1$
                final SheetCell cell = new SheetCell();
                cell.setRowIndex(this.rowNum);
                cell.setColumnIndex(colIndex);
                // The cell's fromJSON reads "row" from its own object, which replaces the row
                // index set just before.
                cell.fromJSON(cellJson);
                this.cells.put(colIndex, cell);
            }
        }
    }

    public SheetCell getCell(int columnIndex) {
        if (columnIndex < 0) {
            return null;
        }
        return this.cells.get(columnIndex);
    }

    public SheetCell createCell(int columnIndex) {
        final SheetCell cell = new SheetCell();
        cell.setRowIndex(this.rowNum);
        cell.setColumnIndex(columnIndex);
        this.cells.put(columnIndex, cell);
        return cell;
    }

    public int getCellsCount() {
        // Returns one past the highest occupied column, not the number of cells. For example, keys
        // {0, 4} give 5, and an empty row gives -1 + 1 = 0.
        return this.cells.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
        for (SheetCell cell : this.cells.values()) {
            cell.setRowIndex(rowNum);
        }
    }

    public int getRowNum() {
        return rowNum;
    }

    public void removeCell(int columnIndex) {
        this.cells.remove(columnIndex);

    }

    public void clearAll() {
        this.cells.clear();
    }

    /**
     * The cell at columnIndex is dropped and every cell to its right moves left by one. For
     * example, removing column 1 from keys {0,1,3} leaves {0,2}. A new map is built so that
     * re-keyed cells never collide with entries not yet visited.
     */
    public void removeColumn(int columnIndex) {
        Map<Integer, SheetCell> newCells = new HashMap<>();
        for (Map.Entry<Integer, SheetCell> e : cells.entrySet()) {
            int col = e.getKey();
            SheetCell cell = e.getValue();
            if (col < columnIndex) {
                newCells.put(col, cell);
            } else if (col > columnIndex) {
                cell.setColumnIndex(col - 1);
                newCells.put(col - 1, cell);
            }
        }
        cells.clear();
        cells.putAll(newCells);
    }

    /**
     * Every cell at or right of columnIndex moves right by one, which leaves that column empty.
     * For example, inserting at 1 turns keys {0,1,2} into {0,2,3}.
     */
    public void insertColumn(int columnIndex) {
        Map<Integer, SheetCell> newCells = new HashMap<>();
        for (Map.Entry<Integer, SheetCell> e : cells.entrySet()) {
            int col = e.getKey();
            SheetCell cell = e.getValue();
            if (col >= columnIndex) {
                cell.setColumnIndex(col + 1);
                newCells.put(col + 1, cell);
            } else {
                newCells.put(col, cell);
            }
        }
        cells.clear();
        cells.putAll(newCells);
    }
}
