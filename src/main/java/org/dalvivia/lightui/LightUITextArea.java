package org.dalvivia.lightui;

import org.dordanex.json.JSONObject;

/**
 * A multi-line text input. The text is the string value.
 */
public class LightUITextArea extends LightUIElement {

    private static final long serialVersionUID = 1L;

    private int rows;
    /**
     * There is no setter. The value comes from the constructor or fromJSON.
     */
    private int columns;

    public LightUITextArea() {
        // No text, and 0 rows and columns, which means the default size.
        this(null, 0, 0);
    }

    /**
     * @param text the initial text.
     * @param rows the number of visible rows, 0 for the default.
     * @param columns the number of visible columns, 0 for the default.
     */
    public LightUITextArea(String text, int rows, int columns) {
        super();
        this.setType(TYPE_TEXT_AREA);
        this.setStringValue(text);
        this.rows = rows;
        this.columns = columns;
    }

    public String getText() {
        return this.getStringValue();
    }

    public void setText(String text) {
        this.setStringValue(text);
    }

    public int getRows() {
        return this.rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getColumns() {
        return this.columns;
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject o = super.toJSON();
        o.put("rows", this.rows);
        o.put("columns", this.columns);
        return o;
    }

    @Override
    public void fromJSON(JSONObject o) {
        super.fromJSON(o);
        // Missing keys give 0, the default size.
        this.rows = o.optInt("rows", 0);
        this.columns = o.optInt("columns", 0);
    }
}
