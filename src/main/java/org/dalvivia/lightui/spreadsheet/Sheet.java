/*
 * Holds one sheet's rows in a list whose index is the row number, along with column widths, the
 * visible extent, an operation mode, a name and a numeric id, and converts all of it to and from
 * JSON. Cells can be addressed by indices or by positions such as "B3", which getColumnIndex and
 * getRowIndex parse and getPos builds. Row inserts and removals renumber the shifted SheetRows so
 * that each row number keeps matching its list index. Column inserts and removals shift the widths
 * map together with the rows. Once attached to a LightUISpreadsheet, a sheet can resolve other
 * sheets by name through it.
 */
package org.dalvivia.lightui.spreadsheet;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;
import org.dordanex.utils.io.Transferable;

/**
 * Represents a sheet within a spreadsheet. A sheet contains rows and offers various operations for
 * manipulation, such as modifying cell values, retrieving rows, and modifying the visible part.
 */
public class Sheet implements Transferable {

    private boolean active;
    private final List<SheetRow> rows = new ArrayList<SheetRow>();
    private Color backgroundColor;
    /**
     * A new sheet starts at 99, while fromJSON uses 100 when the key is absent.
     */
    private int lastVisibleColumnIndex = 99;
    private int lastVisibleRowIndex = 99;
    /**
     * Maps a column index to its width. It holds only columns that were set or already read,
     * because getColumnWidth stores the default on first read.
     */
    private Map<Integer, Integer> widths = new HashMap<>();
    private OperationMode mode = OperationMode.DESIGNER;
    private String name = "Sheet";
    /**
     * Taken from the static counter when the sheet is constructed. fromJSON overwrites it with the
     * stored id without advancing the counter.
     */
    private int uuid = getNextUUID();
    private LightUISpreadsheet spreadsheet;
    private static int UUID_GENERATOR = 10;

    public int getUUID() {
        return this.uuid;
    }

    /**
     * Synchronized so that sheets constructed concurrently get distinct ids. The counter is
     * incremented before it is returned, so the first sheet gets 11.
     */
    private static synchronized int getNextUUID() {
        UUID_GENERATOR++;
        return UUID_GENERATOR;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Package-private; LightUISpreadsheet sets it in add and fromJSON and clears it in remove.
     */
    void setSpreadsheet(LightUISpreadsheet spreadsheet) {
        this.spreadsheet = spreadsheet;
    }

    public LightUISpreadsheet getSpreadsheet() {
        return this.spreadsheet;
    }

    /**
     * Gets a sheet by its name.
     *
     * @param sheetName the name of the sheet to retrieve, null or empty for this sheet
     * @return the sheet with the given name, or null if not found
     */
    public Sheet getSheet(String sheetName) {
        // A null or empty name, or this sheet's own name in any case, resolves to this sheet
        // without consulting the spreadsheet.
        if ((sheetName == null) || sheetName.isEmpty()) {
            return this;
        }

        if (sheetName.equalsIgnoreCase(this.name)) {
            return this;
        }

        if (this.spreadsheet == null) {
            // it's not added in a spreadsheet, so we cannot retrieve a sheet by its name
            return null;
        }

        // we are added to a spreadsheet, so may use it to retrieve a sheet
        return this.spreadsheet.getSheet(sheetName);
    }

    public void setMode(OperationMode mode) {
        this.mode = mode;
    }

    public OperationMode getMode() {
        return this.mode;
    }

    /******************************************
     * Get/Set the visible part of the sheet
     ******************************************/

    public int getLastVisibleColumnIndex() {
        return this.lastVisibleColumnIndex;
    }

    public void setLastVisibleColumnIndex(int lastVisibleColumnIndex) {
        this.lastVisibleColumnIndex = lastVisibleColumnIndex;
    }

    public int getLastVisibleRowIndex() {
        return this.lastVisibleRowIndex;
    }

    public void setLastVisibleRowIndex(int lastVisibleRowIndex) {
        this.lastVisibleRowIndex = lastVisibleRowIndex;
    }

    public int getColumnWidth(int columnIndex) {
        Integer w = widths.get(columnIndex);
        if (w == null) {
            // The default is stored on read, so a later toJSON writes 50 for every column that has
            // been queried.
            final int DEFAULT_COLUMN_WIDTH = 50;
            widths.put(columnIndex, DEFAULT_COLUMN_WIDTH);
            return DEFAULT_COLUMN_WIDTH;
        }
        return w;
    }

    public void setColumnWidth(int columnIndex, int width) {
        widths.put(columnIndex, width);
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean activeSheet) {
        this.active = activeSheet;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        obj.put("uuid", this.uuid);
        obj.put("name", this.name);
        obj.put("active", this.active);
        obj.put("mode", this.mode.getJsonName());

        final JSONArray array = new JSONArray();
        for (final SheetRow row : this.rows) {
            // Each row is serialized with the sheet's current mode passed in.
            array.add(row.toJSON(this.mode));
        }
        obj.put("rows", array);
        if (this.backgroundColor != null) {
            // Stored as the packed ARGB int. fromJSON rebuilds the color with hasAlpha set to
            // true, so the alpha channel survives the round trip.
            obj.put("bgColor", this.backgroundColor.getRGB());
        }
        obj.put("lastVisibleCol", this.lastVisibleColumnIndex);
        obj.put("lastVisibleRow", this.lastVisibleRowIndex);
        if (!widths.isEmpty()) {
            final JSONObject widthsObj = new JSONObject();
            for (Map.Entry<Integer, Integer> entry : widths.entrySet()) {
                // JSON keys are strings, so column indices are written as decimal text, and
                // fromJSON parses them back with Integer.parseInt.
                widthsObj.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            obj.put("widths", widthsObj);
        }
        return obj;
    }

    @Override
    public void fromJSON(JSONObject json) {
        // Name and uuid are read with getString and getInt, while the remaining keys use opt
        // variants or has checks with defaults.
        this.name = json.getString("name");
        this.uuid = json.getInt("uuid");
        this.active = json.optBoolean("active", false);
        if (json.has("mode")) {
            // A missing mode keeps the current one. An unknown mode name makes fromJsonName throw
            // IllegalArgumentException.
            this.mode = OperationMode.fromJsonName(json.getString("mode"));
        }

        this.rows.clear();
        final JSONArray rowsArray = json.optJSONArray("rows");
        if (rowsArray != null) {
            final int size = rowsArray.size();
            for (int i = 0; i < size; i++) {
                final JSONObject rowJson = rowsArray.getJSONObject(i);
                // Rows are rebuilt in array order, with each row's number set to its array index.
                final SheetRow row = new SheetRow(i);
                row.fromJSON(rowJson);
                this.rows.add(row);
            }
        }
        if (json.has("bgColor")) {
            this.backgroundColor = new Color(json.getInt("bgColor"), true);
        } else {
            this.backgroundColor = null;
        }
        this.lastVisibleColumnIndex = json.optInt("lastVisibleCol", 100);
        this.lastVisibleRowIndex = json.optInt("lastVisibleRow", 100);
        this.widths.clear();
        final JSONObject widthsObj = json.optJSONObject("widths");
        if (widthsObj != null) {
            for (final String key : widthsObj.keySet()) {
                widths.put(Integer.parseInt(key), widthsObj.getInt(key));
            }
        }
    }

    public String getOperationMode() {
        return this.mode.getJsonName();
    }

    /*****************
     * Read/write
     ****************/
    public void put(String pos, SheetCell cell) {
        // Missing rows are appended as empty rows up to rowIndex. For example, put("C5", c) on an
        // empty sheet adds rows 0 to 4, then sets column 2 of row 4.
        final int rowIndex = getRowIndex(pos);
        final int columnIndex = getColumnIndex(pos);
        while (this.rows.size() <= rowIndex) {
            this.rows.add(new SheetRow(this.rows.size()));
        }
        this.rows.get(rowIndex).setCell(columnIndex, cell);
    }

    public void put(int rowIndex, int columnIndex, SheetCell cell) {
        while (this.rows.size() <= rowIndex) {
            this.rows.add(new SheetRow(this.rows.size()));
        }
        this.rows.get(rowIndex).setCell(columnIndex, cell);
    }

    /**
     * Reads the leading letters as bijective base-26, ignoring case, and stops at the first
     * non-letter. For "AB12", A gives 1, then B gives 1*26+2=28, and the method returns 27. Text
     * with no leading letter gives -1.
     */
    public int getColumnIndex(String pos) {
        int columnIndex = 0;
        final int length = pos.length();
        for (int i = 0; i < length; i++) {
            final char c = pos.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                columnIndex = columnIndex * 26 + (c - 'A' + 1);
            } else if (c >= 'a' && c <= 'z') {
                columnIndex = columnIndex * 26 + (c - 'a' + 1);
            } else {
                break;
            }
        }
        return columnIndex - 1;
    }

    /**
     * Parses from the first digit to the end of the string and subtracts one, so "AB12" gives 11.
     * Without any digit the whole string is parsed, so "AB" throws NumberFormatException.
     */
    public int getRowIndex(String pos) {
        int startIndex = 0;
        final int length = pos.length();
        for (int i = 0; i < length; i++) {
            final char c = pos.charAt(i);
            if (c >= '0' && c <= '9') {
                startIndex = i;
                break;
            }
        }
        final int rowIndex = Integer.parseInt(pos.substring(startIndex)) - 1;
        return rowIndex;
    }

    // getPos(0,0) => "A1"
    // getPos(0,25) => "Z1"
    // getPos(10,26) => "AA11"
    // getPos(10,701) => "ZZ11"
    // getPos(10,702) => "AAA11"
    public static final String getPos(int rowIndex, int columnIndex) {
        // Build column letter(s)
        final StringBuilder sb = new StringBuilder();
        int index = columnIndex;
        while (index >= 0) {
            // There is no zero digit, so each step takes index%26 as a letter and then moves on
            // with (index/26)-1. For 27: 27%26=1 gives 'B', and 27/26-1=0. Then 0 gives 'A', and
            // the index becomes -1, so the result is "AB".
            sb.insert(0, (char) ('A' + (index % 26)));
            index = (index / 26) - 1;
        }
        // Build row number (Excel is 1-based)
        sb.append(rowIndex + 1);

        return sb.toString();
    }

    /****************************************************
     * Methods leading to the read/write of the sheet.
     ***************************************************/

    /**
     * The number of rows in the sheet.
     * 
     * @return the row count, zero if no rows at all.
     */
    public int getRowCount() {
        return this.rows.size();
    }

    public Color getBackgroundColor() {
        return this.backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Retourne la ligne correspondant à l'index.
     * 
     * @param rowIndex the row index.
     * @return the row at rowIndex or <code>null</code> if it's negative or after the last row of
     *         the sheet.
     */
    public SheetRow getRow(final int rowIndex) {
        if (rowIndex >= 0 && rowIndex < this.rows.size()) {
            return this.rows.get(rowIndex);
        } else {
            return null;
        }
    }

    /**
     * Creates the missing rows up to rowIndex and returns the last one created. If the row already
     * exists, nothing is added and the method returns null. For example, with two rows,
     * createRow(4) adds rows 2, 3 and 4 and returns row 4, while createRow(1) returns null.
     */
    public SheetRow createRow(int rowIndex) {
        SheetRow result = null;
        while (this.rows.size() <= rowIndex) {
            result = new SheetRow(this.rows.size());
            this.rows.add(result);
        }
        return result;
    }

    public void insertRow(int rowIndex) {
        if (rowIndex < 0) {
            // Negative row
            return;
        }

        // Past the end, the gap is filled with empty rows and the new row is appended, so no
        // renumbering is needed.
        if (rowIndex >= this.rows.size()) {
            // Add the missing rows before the new one
            while (this.rows.size() < rowIndex) {
                this.rows.add(new SheetRow(this.rows.size()));
            }
            this.rows.add(new SheetRow(rowIndex));
            return;
        }

        this.rows.add(rowIndex, new SheetRow(rowIndex));
        final int size = this.rows.size();
        // Rows after the insertion point moved down by one, so their stored row numbers are
        // updated to match their new list index.
        for (int i = rowIndex + 1; i < size; i++) {
            final SheetRow sheetRow = this.rows.get(i);
            sheetRow.setRowNum(i);
        }
    }

    public void insertColumn(int columnIndex) {
        if (columnIndex < 0) {
            return;
        }
        final int size = this.rows.size();
        for (int i = 0; i < size; i++) {
            final SheetRow sheetRow = this.rows.get(i);
            // Each row is asked to insert at this column. Widths are then shifted separately
            // below.
            sheetRow.insertColumn(columnIndex);
        }

        // Update the column widths to reflect the column index change
        final Map<Integer, Integer> oldWidths = this.widths;
        final Map<Integer, Integer> newWidths = new HashMap<>();
        for (Map.Entry<Integer, Integer> e : oldWidths.entrySet()) {
            final int col = e.getKey();
            // Keys at or after the insertion point move right. For example, {2:80} with an insert
            // at 1 becomes {3:80}, and column 1 then has no entry and reads as 50.
            if (col >= columnIndex) {
                // Shift right
                newWidths.put(col + 1, e.getValue());
            } else {
                newWidths.put(col, e.getValue());
            }
        }
        this.widths = newWidths;
    }

    public void clearRow(int rowIndex) {
        final SheetRow row = this.getRow(rowIndex);
        if (row != null) {
            row.clearAll();
        }
    }

    public void clearColumn(int columnIndex) {
        final int size = this.rows.size();
        for (int i = 0; i < size; i++) {
            final SheetRow sheetRow = this.rows.get(i);
            // Each row's cell at this column is removed, but unlike removeColumn the widths map is
            // left unchanged.
            sheetRow.removeCell(columnIndex);
        }
    }

    public void removeRow(int rowIndex) {
        // Out-of-range indices are ignored. The rows after the removed one are renumbered to their
        // new list index.
        if ((rowIndex < 0) || (rowIndex >= this.rows.size())) {
            return;
        }

        this.rows.remove(rowIndex);
        final int size = this.rows.size();
        for (int i = rowIndex; i < size; i++) {
            final SheetRow sheetRow = this.rows.get(i);
            sheetRow.setRowNum(i);
        }
    }

    public void removeColumn(int columnIndex) {
        if (columnIndex < 0) {
            return;
        }
        final int size = this.rows.size();
        for (int i = 0; i < size; i++) {
            final SheetRow sheetRow = this.rows.get(i);
            sheetRow.removeColumn(columnIndex);
        }

        // Update the column widths to reflect the column index change
        final Map<Integer, Integer> oldWidths = this.widths;
        final Map<Integer, Integer> newWidths = new HashMap<>();
        for (Map.Entry<Integer, Integer> e : oldWidths.entrySet()) {
            final int col = e.getKey();
            // For example, {1:60, 2:80, 3:90} with column 2 removed becomes {1:60, 2:90}.
            if (col < columnIndex) {
                // No change
                newWidths.put(col, e.getValue());
            } else if (col > columnIndex) {
                // Shift left and drop 'columnIndex'
                newWidths.put(col - 1, e.getValue());
            }
            // else col == columnIndex: drop
        }
        this.widths = newWidths;
    }

    public int getRowHeight(int rowIndex) {
        final SheetRow row = this.getRow(rowIndex);
        if (row == null) {
            // -1 signals that the row does not exist, since no real height is looked up for it.
            return -1;
        }
        return row.getHeight();
    }

    /* get the cell at row rowIndex and column colIndex */
    public SheetCell get(int rowIndex, int colIndex) {
        // Returns null for a missing row; otherwise returns whatever the row holds at colIndex.
        final SheetRow row = getRow(rowIndex);
        if (row == null) {
            return null;
        }
        return row.getCell(colIndex);
    }

    public static enum OperationMode {
        DESIGNER("designer"), EDITOR("editor"), VIEWER("viewer");

        private final String jsonName;

        private OperationMode(String jsonName) {
            this.jsonName = jsonName;
        }

        public String getJsonName() {
            return this.jsonName;
        }

        /**
         * Linear search with a case-sensitive match on the JSON name. Any unknown name throws
         * instead of falling back to a default.
         */
        public static OperationMode fromJsonName(String jsonName) {
            for (final OperationMode t : values()) {
                if (t.jsonName.equals(jsonName)) {
                    return t;
                }
            }
            throw new IllegalArgumentException("Unknown type: " + jsonName);
        }
    }
}
