/*
 * Holds one orientation flag, false meaning horizontal, and saves it under the key vertical in
 * JSON.
 */
package org.dalvivia.lightui;

import org.dordanex.json.JSONObject;

/**
 * A horizontal or vertical line between elements.
 */
public class LightUISeparator extends LightUIElement {

    private static final long serialVersionUID = 1L;

    /**
     * Starts false, so a new separator is horizontal.
     */
    private boolean verticalOrientation;

    public LightUISeparator() {
        super();
        this.setType(TYPE_SEPARATOR);
    }

    public boolean isVerticalOrientation() {
        return this.verticalOrientation;
    }

    public void setVerticalOrientation(boolean verticalOrientation) {
        this.verticalOrientation = verticalOrientation;
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject o = super.toJSON();
        o.put("vertical", this.verticalOrientation);
        return o;
    }

    @Override
    public void fromJSON(JSONObject o) {
        super.fromJSON(o);
        // A missing key gives a horizontal separator.
        this.verticalOrientation = o.optBoolean("vertical", false);
    }
}
