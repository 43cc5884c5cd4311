/*
 * Holds one spreadsheet cell's typed value, its optional formula and error text, and its
 * formatting: colors, font, alignment, borders, lock flag, conditional formatting and value list.
 * The value and its ValueType must agree, because toJSON, fromJSON and getDisplayValue cast value
 * according to valueType. The typed setValue overloads and setBlank keep the two paired, while
 * setRawValue and setValueType change only one of them. toJSON writes only settings that differ
 * from a default, and fromJSON puts that same default back for any absent key.
 */
package org.dalvivia.lightui.spreadsheet;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.dordanex.json.JSONObject;

public class SheetCell {

    /**
     * Used by getDisplayValue when the instant falls exactly on local midnight, so only the date
     * is shown.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy"); //$NON-NLS-1$
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"); //$NON-NLS-1$

    /**
     * Runtime class depends on valueType: String, BigDecimal, Boolean or Instant. It may also be
     * null.
     */
    private Object value;
    private ValueType valueType = ValueType.STRING;
    /**
     * When set, getDisplayValue shows this text instead of the value, and toJSON writes it next to
     * the value.
     */
    private String error;
    private String formula;
    private boolean locked = false;
    private Color backgroundColor = null;
    private Color textColor = Color.BLACK;
    private int verticalAlignment = 2;
    private int horizontalAlignment = 1;
    private boolean bold = false;
    private boolean italic = false;
    private CellBorder borderLeft = null;
    private CellBorder borderRight = null;
    private CellBorder borderTop = null;
    private CellBorder borderBottom = null;
    private int fontSize = 12;
    private int rowIndex;
    private int columnIndex;
    private ConditionalFormatting conditionalFormatting = null;
    private CellValueList valueList = null;

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return this.rowIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    public int getColumnIndex() {
        return this.columnIndex;
    }

    public ValueType getValueType() {
        return this.valueType;
    }

    public Object getValue() {
        return this.value;
    }

    /**
     * Each typed setter also clears error, so a new value drops an earlier error message.
     */
    public void setValue(String value) {
        this.value = value;
        this.valueType = ValueType.STRING;
        this.error = null;
    }

    public void setValue(int i) {
        // Widens to BigDecimal so numeric cells always hold a BigDecimal, which toJSON and
        // getDisplayValue cast to.
        this.setValue(new BigDecimal(i));
    }

    public void setValue(BigDecimal value) {
        this.value = value;
        this.valueType = ValueType.NUMERIC;
        this.error = null;
    }

    public void setValue(Boolean value) {
        this.value = value;
        this.valueType = ValueType.BOOLEAN;
        this.error = null;
    }

    public void setValue(Instant value) {
        this.value = value;
        this.valueType = ValueType.DATE;
        this.error = null;
    }

    /**
     * Strips only one leading "=", so "=A1" is stored as "A1" and "==A1" as "=A1". A null formula
     * is stored as null.
     */
    public void setFormula(String formula) {
        // Remove leading equal sign if present
        if (formula != null && formula.startsWith("=")) {
            formula = formula.substring(1);
        }
        this.formula = formula;
    }

    public String getFormula() {
        return this.formula;
    }

    public Color getBackgroundColor() {
        return this.backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Color getTextColor() {
        return this.textColor;
    }

    public void setTextColor(Color foreColor) {
        this.textColor = foreColor;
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

    public int getFontSize() {
        return this.fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(int horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(int verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public CellBorder getBorderLeft() {
        return borderLeft;
    }

    public void setBorderLeft(CellBorder borderLeft) {
        this.borderLeft = borderLeft;
    }

    public CellBorder getBorderRight() {
        return borderRight;
    }

    public void setBorderRight(CellBorder borderRight) {
        this.borderRight = borderRight;
    }

    public CellBorder getBorderTop() {
        return borderTop;
    }

    public void setBorderTop(CellBorder borderTop) {
        this.borderTop = borderTop;
    }

    public CellBorder getBorderBottom() {
        return borderBottom;
    }

    public void setBorderBottom(CellBorder borderBottom) {
        this.borderBottom = borderBottom;
    }

    public JSONObject toJSON(Sheet.OperationMode mode) {
        JSONObject json = new JSONObject();
        json.put("row", this.rowIndex); //$NON-NLS-1$
        json.put("col", this.columnIndex); //$NON-NLS-1$
        // NUMERIC is the type assumed when "type" is missing, so fromJSON reads an untyped entry
        // back as a number.
        if (this.valueType != ValueType.NUMERIC) {
            json.put("type", this.valueType.getJsonName()); //$NON-NLS-1$
        }
        if (this.value != null) {
          switch (this.valueType) {
            case STRING:
              json.put("value", (String) this.value); //$NON-NLS-1$
              break;
            case NUMERIC:
              // Uses plain notation to keep the exact digits without an exponent; for example, new
              // BigDecimal("1E+3") is written as "1000".
              json.put("value", ((BigDecimal) this.value).toPlainString()); //$NON-NLS-1$
              break;
            case BOOLEAN:
              json.put("value", this.value); //$NON-NLS-1$
              break;
            case DATE:
              // Dates are written as epoch milliseconds, and fromJSON turns them back with
              // Instant.ofEpochMilli.
              json.put("value", ((Instant) this.value).toEpochMilli()); //$NON-NLS-1$
              break;
            default:
              break;
          }
        }
        if (this.error != null) {
            json.put("error", this.error); //$NON-NLS-1$
        }
        // Written only when false, because fromJSON treats a missing "locked" key as true.
        if (!this.locked) {
            json.put("locked", false); //$NON-NLS-1$
        }
        if (this.backgroundColor != null) {
            // Writes lowercase hex RGB and drops alpha; for example, Color(255,128,0) becomes
            // "#ff8000", which Color.decode in fromJSON reads back.
            json.put("bgColor", String.format("#%02x%02x%02x", this.backgroundColor.getRed(), this.backgroundColor.getGreen(), this.backgroundColor.getBlue())); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Black is left out because fromJSON uses BLACK when "color" is absent. A null text color
        // is also left out, so it comes back as black.
        if (this.textColor != null && !this.textColor.equals(Color.BLACK)) {
            json.put("color", String.format("#%02x%02x%02x", this.textColor.getRed(), this.textColor.getGreen(), this.textColor.getBlue())); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (this.bold) {
            json.put("bold", true); //$NON-NLS-1$
        }
        if (this.italic) {
            json.put("italic", true); //$NON-NLS-1$
        }
        // A size of 12, or any size of zero or below, is left out; fromJSON reads a missing
        // "fontSize" as 12.
        if (this.fontSize > 0 && this.fontSize != 12) {
            json.put("fontSize", this.fontSize); //$NON-NLS-1$
        }
        // The omitted values 2 for hAlign and 1 for vAlign match the defaults that fromJSON gives
        // to missing keys.
        if (this.horizontalAlignment != 2) {
            json.put("hAlign", this.horizontalAlignment); //$NON-NLS-1$
        }
        if (this.verticalAlignment != 1) {
            json.put("vAlign", this.verticalAlignment); //$NON-NLS-1$
        }
        // Formulas go out only in DESIGNER mode; in any other mode the output holds only the
        // computed value.
        if (mode.equals(Sheet.OperationMode.DESIGNER) && this.formula != null) {
            json.put("formula", this.formula); //$NON-NLS-1$
        }
        if (this.borderLeft != null) {
            json.put("borderLeft", this.borderLeft.toJSON()); //$NON-NLS-1$
        }
        if (this.borderRight != null) {
            json.put("borderRight", this.borderRight.toJSON()); //$NON-NLS-1$
        }
        if (this.borderTop != null) {
            json.put("borderTop", this.borderTop.toJSON()); //$NON-NLS-1$
        }
        if (this.borderBottom != null) {
            json.put("borderBottom", this.borderBottom.toJSON()); //$NON-NLS-1$
        }
        if (this.conditionalFormatting != null && !this.conditionalFormatting.isEmpty()) {
            json.put("conditionalFormat", this.conditionalFormatting.toJSON()); //$NON-NLS-1$
        }
        if (this.valueList != null && !this.valueList.isEmpty()) {
            json.put("valueList", this.valueList.toJSON()); //$NON-NLS-1$
        }
        return json;
    }

    public void fromJSON(JSONObject json) {
        this.rowIndex = json.getInt("row"); //$NON-NLS-1$
        this.columnIndex = json.getInt("col"); //$NON-NLS-1$
        // The row and column keys are required by getInt, while formula and error become null when
        // absent.
        this.formula = json.optString("formula", null); //$NON-NLS-1$
        this.error = json.optString("error", null); //$NON-NLS-1$

        String type = json.optString("type", null);
        if (type != null) {
         // An unrecognised type name makes fromJsonName throw IllegalArgumentException, which
         // stops reading the cell partway through.
         this.valueType = ValueType.fromJsonName(type);
          if (json.isNull("value")) {
            this.value = null;
          } else {
            switch (this.valueType) {
              case STRING:
                this.value = json.getString("value");
                break;
              case NUMERIC:
                // Numbers are read from their string form, matching the plain string that toJSON
                // writes, so no precision is lost to double.
                this.value = new BigDecimal(json.getString("value"));
                break;
              case BOOLEAN:
                this.value = json.getBoolean("value");
                break;
              case DATE:
                long timestamp = json.getLong("value");
                this.value = Instant.ofEpochMilli(timestamp);
                break;
              default:
                break;
            }
          }
       } else { // No type given: the value is numeric
         this.valueType = ValueType.NUMERIC;
         if (json.isNull("value")) {
           this.value = null;
         } else {
           this.value = new BigDecimal(json.getString("value")); //$NON-NLS-1$
         }
       }

        // Defaults to true, the counterpart of toJSON writing "locked" only when it is false.
        this.locked = json.optBoolean("locked", true); //$NON-NLS-1$

        if (json.has("bgColor")) { //$NON-NLS-1$
            this.backgroundColor = Color.decode(json.getString("bgColor")); //$NON-NLS-1$
        } else {
            this.backgroundColor = null;
        }
        if (json.has("color")) { //$NON-NLS-1$
            this.textColor = Color.decode(json.getString("color")); //$NON-NLS-1$
        } else {
            this.textColor = Color.BLACK;
        }

        this.bold = json.optBoolean("bold", false); //$NON-NLS-1$
        this.italic = json.optBoolean("italic", false); //$NON-NLS-1$

        this.fontSize = json.optInt("fontSize", 12); //$NON-NLS-1$
        this.horizontalAlignment = json.optInt("hAlign", 2); //$NON-NLS-1$
        this.verticalAlignment = json.optInt("vAlign", 1); //$NON-NLS-1$

        // Each border, the conditional formatting and the value list are rebuilt from their nested
        // objects, or reset to null when absent, so nothing from earlier content stays.
        if (json.has("borderLeft")) { //$NON-NLS-1$
            this.borderLeft = new CellBorder(json.getJSONObject("borderLeft")); //$NON-NLS-1$
        } else {
            this.borderLeft = null;
        }
        if (json.has("borderRight")) { //$NON-NLS-1$
            this.borderRight = new CellBorder(json.getJSONObject("borderRight")); //$NON-NLS-1$
        } else {
            this.borderRight = null;
        }
        if (json.has("borderTop")) { //$NON-NLS-1$
            this.borderTop = new CellBorder(json.getJSONObject("borderTop")); //$NON-NLS-1$
        } else {
            this.borderTop = null;
        }
        if (json.has("borderBottom")) { //$NON-NLS-1$
            this.borderBottom = new CellBorder(json.getJSONObject("borderBottom")); //$NON-NLS-1$
        } else {
            this.borderBottom = null;
        }
        if (json.has("conditionalFormat")) { //$NON-NLS-1$
            this.conditionalFormatting = new ConditionalFormatting(json.getJSONObject("conditionalFormat")); //$NON-NLS-1$
        } else {
            this.conditionalFormatting = null;
        }
        if (json.has("valueList")) { //$NON-NLS-1$
            this.valueList = new CellValueList(json.getJSONObject("valueList")); //$NON-NLS-1$
        } else {
            this.valueList = null;
        }
    }

    public CellValueList getValueList() {
        return valueList;
    }

    public void setValueList(CellValueList valueList) {
        this.valueList = valueList;
    }

    /**
     * True only when a value list is present and not empty, the same test toJSON uses before
     * writing it.
     */
    public boolean hasValueList() {
        if (valueList != null && !valueList.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * An error takes precedence over any value. A null value shows as an empty string whatever the
     * type.
     */
    public String getDisplayValue() {
        if (error != null) {
            return error;
        }
        switch (valueType) {
            case STRING:
                return value != null ? (String) value : ""; //$NON-NLS-1$
            case NUMERIC:
                if (value == null) {
                    return ""; //$NON-NLS-1$
                }
                BigDecimal numericValue = (BigDecimal) value;
                return numericValue.toPlainString();
            case BOOLEAN:
                if (value == null) {
                    return ""; //$NON-NLS-1$
                }
                return String.valueOf(value);
            case DATE:
                if (value == null) {
                    return ""; //$NON-NLS-1$
                }
                Instant instant = (Instant) value;
                // Converts with the JVM default time zone, so the same instant can show a
                // different date or time on machines in different zones.
                LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
                // Chooses the date-only pattern when the local time is exactly 00:00. For example,
                // local midnight on 5 March 2024 shows as "05/03/2024", and 14:30 that day shows
                // as "05/03/2024 14:30".
                DateTimeFormatter formatter = dateTime.toLocalTime().equals(LocalTime.MIDNIGHT) ? DATE_FORMATTER : DATE_TIME_FORMATTER;
                return dateTime.format(formatter);
            default:
                return ""; //$NON-NLS-1$
        }
    }

    public ConditionalFormatting getConditionalFormatting() {
        return conditionalFormatting;
    }

    public void setConditionalFormatting(ConditionalFormatting conditionalFormatting) {
        this.conditionalFormatting = conditionalFormatting;
    }

    public boolean hasConditionalFormatting() {
        if (conditionalFormatting != null && !conditionalFormatting.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Leaves an empty string rather than null, and also drops the formula and error, but keeps all
     * formatting.
     */
    public void setBlank() {
        this.value = ""; //$NON-NLS-1$
        this.valueType = ValueType.STRING;
        this.formula = null;
        this.error = null;
    }

    /**
     * Replaces only the value; valueType and error stay as they were, so the caller must keep the
     * type matching.
     */
    public void setRawValue(Object newValue) {
        if (newValue instanceof BigDecimal) {
            BigDecimal bigDecimal = (BigDecimal) newValue;
            // Values with more than ten decimal places are rounded half-up to ten, then trailing
            // zeros are removed. For example, 0.12345678905 becomes 0.1234567891, and
            // 0.50000000000 (scale 11) becomes 0.5.
            if (bigDecimal.scale() > 10) {
                // too many decimal places
                this.value = bigDecimal.setScale(10, RoundingMode.HALF_UP).stripTrailingZeros();
            } else {
                this.value = newValue;
            }
        } else {
            this.value = newValue;
        }
    }

    public void setValueType(ValueType type) {
        this.valueType = type;
    }

    public enum ValueType {
        STRING("string"), //$NON-NLS-1$
        NUMERIC("numeric"), //$NON-NLS-1$
        BOOLEAN("bool"), //$NON-NLS-1$
        DATE("ts"); //$NON-NLS-1$

        private final String jsonName;

        ValueType(String jsonName) {
            this.jsonName = jsonName;
        }

        public String getJsonName() {
            return jsonName;
        }

        /**
         * Does a linear search over the four constants, matching names exactly and
         * case-sensitively.
         */
        public static ValueType fromJsonName(String jsonName) {
            for (ValueType t : values()) {
                if (t.jsonName.equals(jsonName)) {
                    return t;
                }
            }
            throw new IllegalArgumentException("Unknown type: " + jsonName); //$NON-NLS-1$
        }
    }

}
