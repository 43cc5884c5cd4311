/*
 * Holds one border's color and pixel width and converts it to and from a JSON object. fromJSON
 * falls back to the no-argument defaults, black and 1, for a missing key, so toJSON can leave out
 * a null color and any width of 1 or less.
 */
package org.dalvivia.lightui.spreadsheet;

import java.awt.Color;

import org.dordanex.json.JSONAble;
import org.dordanex.json.JSONObject;

/**
 * Definition of a border (color + width).
 */
public class CellBorder implements JSONAble {

    private Color color;
    private int widthInPixels;

    public CellBorder() {
        this.color = Color.BLACK;
        this.widthInPixels = 1;
    }

    public CellBorder(Color color, int widthInPixels) {
        this.color = color;
        this.widthInPixels = widthInPixels;
    }

    public CellBorder(JSONObject json) {
        fromJSON(json);
    }

    public Color getColor() {
        return this.color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public int getWidthInPixels() {
        return this.widthInPixels;
    }

    public void setWidthInPixels(int widthInPixels) {
        this.widthInPixels = widthInPixels;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        if (this.color != null) {
            // Only red, green and blue are written, as two lowercase hex digits each: (255, 128,
            // 0) gives "#ff8000", which Color.decode in fromJSON reads back; alpha is not kept.
            json.put("color", String.format("#%02x%02x%02x", Integer.valueOf(this.color.getRed()), Integer.valueOf(this.color.getGreen()), Integer.valueOf(this.color.getBlue())));
        }
        if (this.widthInPixels > 1) {
            json.put("width", this.widthInPixels);
        }
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        if (json.has("color")) {
            String colorStr = json.getString("color");
            this.color = Color.decode(colorStr);
        } else {
            this.color = Color.BLACK;
        }
        // An omitted "width" reads back as 1.
        this.widthInPixels = json.optInt("width", 1);
    }

    @Override
    public String toString() {
        return "CellBorder [color=" + this.color + ", widthInPixels=" + this.widthInPixels + "]";
    }
}
