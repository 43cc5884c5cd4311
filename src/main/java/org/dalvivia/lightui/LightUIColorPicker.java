/*
 * A colour chooser element holding one selected colour, which goes through JSON as the single int
 * from Color.getRGB under "selected-color".
 */
package org.dalvivia.lightui;

import java.awt.Color;

import org.dordanex.json.JSONObject;

/**
 * A colour chooser.
 */
public class LightUIColorPicker extends LightUIElement {

    private static final long serialVersionUID = 1L;

    private Color selectedColor;

    public LightUIColorPicker() {
        super();
        this.setType(TYPE_COLOR_PICKER);
    }

    public Color getSelectedColor() {
        return this.selectedColor;
    }

    public void setSelectedColor(Color selectedColor) {
        this.selectedColor = selectedColor;
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject o = super.toJSON();
        // With no colour the key is left out; getRGB packs alpha, red, green and blue into one
        // int, eg opaque red is 0xFFFF0000.
        if (this.selectedColor != null) {
            o.put("selected-color", this.selectedColor.getRGB());
        }
        return o;
    }

    @Override
    public void fromJSON(JSONObject o) {
        super.fromJSON(o);
        this.selectedColor = optColor(o, "selected-color");
    }
}
