package org.dalvivia.lightui.spreadsheet;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.dordanex.json.JSONAble;
import org.dordanex.json.JSONObject;

/**
 * Definition of the values from which a validation list is built automatically: a cell range such
 * as {@code Feuil2!A2:A12} (distinct displayed values of the range) or its reversed form
 * ({@code Feuil2!A12:A2}, same range). This definition only stores the range, never a copy of the
 * values.
 * <p>
 * Full range syntax:
 * </p>
 * 
 * <pre>
 * range ::= cellref | cellref ":" cellref | sheetref "!" cellref | sheetref "!" cellref ":" cellref
 * cellref ::= [A-Za-z]{1,3}[0-9]{1,7}
 * sheetref ::= name | "'" sheet name "'"
 * </pre>
 * <p>
 * A sheet name containing a space must be enclosed in single quotes ({@code 'Price list'!A1:B9}).
 * An unqualified range refers to the sheet holding the rule.
 * </p>
 */
public class CellValueList implements JSONAble {

    /** Letters then up to 7 digits (no normalization to the actual table size). */
    private static final Pattern RANGE = Pattern.compile("([A-Za-z]{1,3}[0-9]{1,7})(:([A-Za-z]{1,3}[0-9]{1,7}))?");

    /** Raw range text ({@code A1:B9}, {@code Feuil2!A12:A2}) or empty when disabled. */
    private String range = "";

    public CellValueList() {
    }

    public CellValueList(String range) {
        setRange(range);
    }

    public CellValueList(JSONObject json) {
        fromJSON(json);
    }

    /**
     * @return the raw range, empty when disabled
     */
    public String getRange() {
        return this.range;
    }

    public void setRange(String range) {
        // A null range is stored as empty and surrounding spaces are trimmed, so isEmpty() is true
        // for both null and blank input.
        this.range = range == null ? "" : range.trim();
    }

    /**
     * @return true when no range is defined
     */
    public boolean isEmpty() {
        return this.range.isEmpty();
    }

    public CellValueList copy() {
        return new CellValueList(this.range);
    }

    /**
     * @return the sheet qualifier of {@link #getRange()}, unquoted; empty when unqualified
     */
    public String getSheetName() {
        final int sep = this.range.indexOf('!');
        if (sep < 0)
            return "";
        return unquote(this.range.substring(0, sep));
    }

    /**
     * @return the cell part of {@link #getRange()} ({@code A1:B9})
     */
    public String getCellRange() {
        final int sep = this.range.indexOf('!');
        if (sep < 0)
            return this.range;
        return this.range.substring(sep + 1);
    }

    /**
     * Reads the range on the given context sheet (when the range is qualified the sheet is looked
     * up by name; an unknown sheet yields an empty list). Reversed ranges are normalized. Empty
     * cells and duplicated values are skipped.
     * 
     * @param contextSheet the sheet holding the rule; required to qualify the sheet by name
     * @return distinct non-empty displayed values, in range scan order; empty when nothing to read
     */
    public List<String> getValues(Sheet contextSheet) {
        final List<String> values = new ArrayList<String>();
        // The range is validated before it is split, so the indexOf and substring calls below only
        // ever see a well-formed cell part.
        if (isEmpty() || contextSheet == null || !isValidRange(this.range))
            return values;
        final String sheetName = getSheetName();
        final Sheet source;
        if (sheetName.isEmpty()) {
            source = contextSheet;
        } else {
            source = contextSheet.getSheet(sheetName);
            if (source == null)
                return values; // unknown sheet: nothing to read
        }
        final String cellRange = getCellRange();
        final int sep = cellRange.indexOf(':');
        final String startRef = sep < 0 ? cellRange : cellRange.substring(0, sep);
        final String endRef = sep < 0 ? cellRange : cellRange.substring(sep + 1);
        // The bounds are ordered with min and max so a reversed range such as A12:A2 scans the
        // same cells as A2:A12.
        final int startRow = Math.min(source.getRowIndex(startRef), source.getRowIndex(endRef));
        final int endRow = Math.max(source.getRowIndex(startRef), source.getRowIndex(endRef));
        final int startCol = Math.min(source.getColumnIndex(startRef), source.getColumnIndex(endRef));
        final int endCol = Math.max(source.getColumnIndex(startRef), source.getColumnIndex(endRef));
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                final SheetCell cell = source.get(row, col);
                // Cells that are absent from the sheet are skipped in the same way as cells with
                // empty text.
                if (cell == null)
                    continue;
                final String value = cell.getDisplayValue();
                // values.contains makes this quadratic in the number of distinct values, but it
                // keeps first-seen order, so B, A, B gives [B, A].
                if (!value.isEmpty() && !values.contains(value))
                    values.add(value);
            }
        }
        return values;
    }

    /**
     * @param range a candidate range, may be null
     * @return true when the range is a valid (reversed or not) cell range, qualified or not
     */
    static public boolean isValidRange(String range) {
        if (range == null)
            return false;
        final String trimmed = range.trim();
        if (trimmed.isEmpty())
            return false;
        final int sep = trimmed.indexOf('!');
        if (sep < 0)
            return RANGE.matcher(trimmed).matches();
        // Rejects qualifiers that are empty once unquoted, such as "!A1" or "''!A1".
        if (unquote(trimmed.substring(0, sep)).isEmpty())
            return false;
        return RANGE.matcher(trimmed.substring(sep + 1)).matches();
    }

    /**
     * Builds a range text; sheet names containing spaces are quoted.
     * 
     * @param sheetName sheet qualifier, may be empty for an unqualified range
     * @param cellRange cell part, raw (no normalization)
     * @return the range text
     */
    static public String buildRange(String sheetName, String cellRange) {
        if (sheetName == null || sheetName.isEmpty())
            return cellRange;
        // Only spaces trigger quoting; a name that already has quotes or contains other characters
        // is passed through as it is.
        if (sheetName.indexOf(' ') >= 0)
            return "'" + sheetName + "'!" + cellRange;
        return sheetName + "!" + cellRange;
    }

    /**
     * @param name a sheet qualifier, possibly quoted
     * @return the unquoted sheet name
     */
    static private String unquote(String name) {
        final String trimmed = name.trim();
        // Quotes are removed only when the name both starts and ends with one; a lone "'" is left
        // as it is.
        if (trimmed.length() >= 2 && trimmed.charAt(0) == '\'' && trimmed.charAt(trimmed.length() - 1) == '\'')
            return trimmed.substring(1, trimmed.length() - 1);
        return trimmed;
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject json = new JSONObject();
        json.put("range", this.range);
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        setRange(json.optString("range", ""));
    }
}
