package org.dalvivia.lightui.spreadsheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;
import org.dalvivia.lightui.LightUIElement;

/**
 * Represents a spreadsheet within the LightUI library. This class acts as a container for multiple
 * sheets, and provides methods for adding, removing, and retrieving sheets. It also supports JSON
 * serialization/deserialization.
 */
public class LightUISpreadsheet extends LightUIElement {

    /**
     * Holds the sheets in the order they were added; each one points back to this spreadsheet
     * through setSpreadsheet.
     */
    private final List<Sheet> sheets = new ArrayList<Sheet>();

    public LightUISpreadsheet() {
        setType(40);
    }

    /**
     * Adds a sheet to this spreadsheet.
     *
     * @param sheet the sheet to add
     * @throws IllegalArgumentException if the sheet is already added
     */
    public void add(Sheet sheet) {
        // contains uses Sheet.equals, and Sheet does not override it here, so this only rejects
        // the very same instance; two sheets with the same name may both be added.
        if (sheets.contains(sheet)) {
            throw new IllegalArgumentException("sheet already added");
        }
        sheets.add(sheet);
        sheet.setSpreadsheet(this);
    }

    public void remove(Sheet sheet) {
        // The back reference is cleared only if the sheet was really in this list.
        if (this.sheets.remove(sheet)) {
            sheet.setSpreadsheet(null);
        }
    }

    public List<Sheet> getSheets() {
        return Collections.unmodifiableList(this.sheets);
    }

    /**
     * Gets a sheet by its name, ignoring case.
     *
     * @param sheetName the name of the sheet to retrieve
     * @return the sheet with the given name, or null if not found
     */
    public Sheet getSheet(String sheetName) {
        if (sheetName == null) {
            return null;
        }
        final int count = sheets.size();
        for (int i = 0; i < count; i++) {
            final Sheet sheet = sheets.get(i);
            // The first match in list order wins when names differ only by case.
            if (sheetName.equalsIgnoreCase(sheet.getName())) {
                return sheet;
            }
        }
        return null;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject obj = super.toJSON();
        JSONArray array = new JSONArray();
        for (final Sheet sheet : sheets) {
            array.add(sheet.toJSON());
        }
        obj.put("sheets", array);
        return obj;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);

        // Replaces all sheets; the old ones keep their back reference to this spreadsheet.
        sheets.clear();
        JSONArray sheetsArray = json.optJSONArray("sheets");
        if (sheetsArray != null) {
            final int size = sheetsArray.size();
            for (int i = 0; i < size; i++) {
                JSONObject sheetJson = sheetsArray.getJSONObject(i);
                Sheet sheet = new Sheet();
                sheet.fromJSON(sheetJson);
                sheets.add(sheet);

                // The back reference is set so that Sheet.getSheet can resolve names of other
                // sheets in the same spreadsheet.
                sheet.setSpreadsheet(this);
            }
        }
    }

}
