/*
 * Describes one conditional-formatting rule: an operator with up to two raw text operands, an
 * optional reference to the cell to test, and the text color, font size, background, bold and
 * italic to apply on a match. matches sends IS_EMPTY to its own blank test, numeric operators to
 * matchesNumeric, which parses both the cell value and the operands as BigDecimal, and the rest to
 * matchesText, a case-insensitive string test. toJSON and fromJSON save and restore the fields,
 * writing operands only when the operator uses them, and copy builds a new rule with the same
 * field values.
 */
package org.dalvivia.lightui.spreadsheet;

import java.awt.Color;
import java.math.BigDecimal;

import org.dordanex.json.JSONAble;
import org.dordanex.json.JSONObject;

public class ConditionalFormattingRule implements JSONAble {

    /**
     * Starts as EQUALS, the same default fromJSON uses when "op" is missing.
     */
    private ConditionOperator operator = ConditionOperator.EQUALS;
    /** First value: raw text, compared numerically by the numeric operators. */
    private String value1 = "";
    /** Second value, used only by the "between" operator. */
    private String value2 = "";
    /**
     * Reference of the cell to test, e.g. "A6"; empty means the cell itself is tested.
     */
    private String testCellRef = "";
    private Color textColor = Color.BLACK;
    private int fontSize = 12;
    /**
     * Yellow for a new rule, but fromJSON sets it to null when "bgColor" is absent and toJSON then
     * omits it, so a rule saved without a background reads back without one.
     */
    private Color backgroundColor = Color.YELLOW;
    private boolean bold = false;
    private boolean italic = false;

    public ConditionalFormattingRule() {
    }

    public ConditionalFormattingRule(JSONObject json) {
        fromJSON(json);
    }

    public ConditionOperator getOperator() {
        return this.operator;
    }

    public void setOperator(ConditionOperator operator) {
        this.operator = operator;
    }

    /**
     * @return the first value, as entered (raw text)
     */
    public String getValue1() {
        return this.value1;
    }

    public void setValue1(String value1) {
        this.value1 = value1;
    }

    /**
     * @return the second value, as entered (raw text)
     */
    public String getValue2() {
        return this.value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    /**
     * @return the reference of the tested cell ("A6"), empty when the displayed cell itself is
     *         tested
     */
    public String getTestCellRef() {
        return this.testCellRef;
    }

    public void setTestCellRef(String testCellRef) {
        // Null becomes "" and spaces are trimmed, so " A6 " is stored as "A6" and callers can test
        // for emptiness without a null check.
        this.testCellRef = testCellRef == null ? "" : testCellRef.trim();
    }

    /**
     * @param ref a cell reference, may be null
     * @return true when the reference is a valid cell reference: letters followed by a numeric row
     *         with no leading zero (i.e. {@code A1}, {@code B2}, {@code AA1000}); columns are not
     *         normalized to the actual table size
     */
    static public boolean isValidCellRef(String ref) {
        if (ref == null)
            return false;
        final String trimmed = ref.trim();
        final int length = trimmed.length();
        int i = 0;
        // Character.isLetter accepts any Unicode letter, and nothing limits how many lead the
        // reference.
        while (i < length && Character.isLetter(trimmed.charAt(i))) {
            i++;
        }
        // Fails with no letters (i == 0) or nothing after them (i == length): "12", "AB" and ""
        // are all rejected.
        if (i == 0 || i >= length)
            return false;
        // The row may not start with 0, so "A0" and "A01" fail while "A10" passes.
        if (trimmed.charAt(i) == '0')
            return false;
        // Every remaining character must be a digit; "A1B" fails at 'B'.
        for (int j = i; j < length; j++) {
            if (!Character.isDigit(trimmed.charAt(j)))
                return false;
        }
        return true;
    }

    public Color getTextColor() {
        return this.textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public Color getBackgroundColor() {
        return this.backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean isBold() {
        return this.bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return this.italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    /**
     * Tests whether the cell value matches this rule.
     * 
     * @param value the cell value
     * @param type the cell value type
     * @return true when the value matches
     */
    public boolean matches(Object value, SheetCell.ValueType type) {
        // Checked before the numeric/text split: null, "" and "   " all count as empty, and the
        // operands are ignored.
        if (this.operator == ConditionOperator.IS_EMPTY) {
            return value == null || value.toString().trim().isEmpty();
        }
        // EQUALS and NOT_EQUALS are numeric operators, so they compare numbers, never text.
        if (this.operator.isNumeric()) {
            return matchesNumeric(value);
        } else {
            return matchesText(value);
        }
    }

    private boolean matchesNumeric(Object value) {
        final BigDecimal cellNumber = toBigDecimal(value);
        // A cell that does not parse fails every numeric operator, NOT_EQUALS included: "abc"
        // against 5 gives false.
        if (cellNumber == null)
            return false;
        final BigDecimal v1 = parseBigDecimal(this.value1);
        if (this.operator == ConditionOperator.BETWEEN) {
            final BigDecimal v2 = parseBigDecimal(this.value2);
            // Both bounds must parse; a blank second value makes BETWEEN never match.
            if (v1 == null || v2 == null)
                return false;
            final BigDecimal low;
            final BigDecimal high;
            // Bounds may come in either order and both are inclusive: v1 = 10, v2 = 5 gives low 5
            // and high 10, so 5, 7.5 and 10 match.
            if (v1.compareTo(v2) <= 0) {
                low = v1;
                high = v2;
            } else {
                low = v2;
                high = v1;
            }
            return cellNumber.compareTo(low) >= 0 && cellNumber.compareTo(high) <= 0;
        }
        if (v1 == null)
            return false;
        // compareTo ignores scale, so a cell of 2.00 equals a value1 of "2".
        final int cmp = cellNumber.compareTo(v1);
        switch (this.operator) {
        case EQUALS:
            return cmp == 0;
        case NOT_EQUALS:
            return cmp != 0;
        case LESS:
            return cmp < 0;
        case LESS_OR_EQUAL:
            return cmp <= 0;
        case GREATER:
            return cmp > 0;
        case GREATER_OR_EQUAL:
            return cmp >= 0;
        default:
            return false;
        }
    }

    private boolean matchesText(Object value) {
        // A null cell reads as "", and an empty value1 makes all three operators true for any
        // cell, since every string contains, starts and ends with "".
        final String cellText = value == null ? "" : value.toString();
        final String reference = this.value1 == null ? "" : this.value1;
        // Case-insensitive for the three operators.
        final String lowerCell = cellText.toLowerCase();
        final String lowerRef = reference.toLowerCase();
        switch (this.operator) {
        case CONTAINS:
            return lowerCell.contains(lowerRef);
        case STARTS_WITH:
            return lowerCell.startsWith(lowerRef);
        case ENDS_WITH:
            return lowerCell.endsWith(lowerRef);
        default:
            return false;
        }
    }

    /**
     * Converts a value to {@link BigDecimal} (numbers and numeric texts). In texts, a {@code ','}
     * is read as the decimal separator.
     * 
     * @param value the value
     * @return the number, or null when the value is not numeric
     */
    static private BigDecimal toBigDecimal(Object value) {
        if (value == null)
            return null;
        // A BigDecimal is returned as is; any other object, such as an Integer 3 or a Double 1.5,
        // is parsed from its toString text.
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        return parseBigDecimal(value.toString());
    }

    static private BigDecimal parseBigDecimal(String text) {
        if (text == null)
            return null;
        final String trimmed = text.trim();
        if (trimmed.isEmpty())
            return null;
        try {
            // Replacing ',' lets "3,5" parse as 3.5; text with both separators such as "1,234.5"
            // becomes "1.234.5" and yields null.
            return new BigDecimal(trimmed.replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static private String toHexColor(Color color) {
        final StringBuilder sb = new StringBuilder();
        sb.append('#');
        appendHexByte(sb, color.getRed());
        appendHexByte(sb, color.getGreen());
        appendHexByte(sb, color.getBlue());
        return sb.toString();
    }

    static private void appendHexByte(StringBuilder sb, int value) {
        // The mask keeps the low byte and a single digit gets a leading zero, so 10 becomes "0a"
        // and each component always takes exactly two characters.
        final String hex = Integer.toHexString(value & 0xff);
        if (hex.length() < 2)
            sb.append('0');
        sb.append(hex);
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject json = new JSONObject();
        json.put("op", this.operator.getJsonName());
        if (!this.testCellRef.isEmpty()) {
            json.put("testCell", this.testCellRef);
        }
        // IS_EMPTY saves neither operand and BETWEEN saves both; fromJSON reads a missing one back
        // as "".
        if (this.operator.needsFirstValue()) {
            json.put("v1", this.value1);
        }
        if (this.operator.needsSecondValue()) {
            json.put("v2", this.value2);
        }
        if (this.textColor != null) {
            json.put("color", toHexColor(this.textColor));
        }
        json.put("fontSize", this.fontSize);
        if (this.backgroundColor != null) {
            json.put("bgColor", toHexColor(this.backgroundColor));
        }
        json.put("bold", this.bold);
        json.put("italic", this.italic);
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        // An unknown name makes fromJsonName throw IllegalArgumentException, which also aborts the
        // JSON constructor.
        this.operator = ConditionOperator.fromJsonName(json.optString("op", ConditionOperator.EQUALS.getJsonName()));
        this.testCellRef = json.optString("testCell", "");
        this.value1 = json.optString("v1", "");
        this.value2 = json.optString("v2", "");
        if (json.has("color")) {
            // Color.decode accepts the "#rrggbb" text written by toHexColor and throws
            // NumberFormatException on malformed text.
            this.textColor = Color.decode(json.getString("color"));
        } else {
            this.textColor = Color.BLACK;
        }
        this.fontSize = json.optInt("fontSize", 12);
        if (json.has("bgColor")) {
            this.backgroundColor = Color.decode(json.getString("bgColor"));
        } else {
            this.backgroundColor = null;
        }
        this.bold = json.optBoolean("bold", false);
        this.italic = json.optBoolean("italic", false);
    }

    public ConditionalFormattingRule copy() {
        // The new rule shares references to immutable Color and String objects, so changing either
        // rule through its setters leaves the other unchanged.
        final ConditionalFormattingRule c = new ConditionalFormattingRule();
        c.operator = this.operator;
        c.testCellRef = this.testCellRef;
        c.value1 = this.value1;
        c.value2 = this.value2;
        c.textColor = this.textColor;
        c.fontSize = this.fontSize;
        c.backgroundColor = this.backgroundColor;
        c.bold = this.bold;
        c.italic = this.italic;
        return c;
    }
}
