/*
 * Holds a progress value and an optional text, which are always set together, and saves them under
 * the keys progress and text in JSON.
 */
package org.dalvivia.lightui;

import org.dordanex.json.JSONObject;

/**
 * A progress bar from 0 to 100, with a text.
 */
public class LightUIProgressBar extends LightUIElement {

    private static final long serialVersionUID = 1L;

    private int value;
    private String text;

    public LightUIProgressBar() {
        super();
        this.setType(TYPE_PROGRESS_BAR);
    }

    /**
     * Both parts are replaced at once; no range check is made on the value here.
     */
    public void setValue(int value, String text) {
        this.value = value;
        this.text = text;
    }

    public int getValue() {
        return this.value;
    }

    public String getText() {
        return this.text;
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject o = super.toJSON();
        o.put("progress", this.value);
        putIfNotNull(o, "text", this.text);
        return o;
    }

    @Override
    public void fromJSON(JSONObject o) {
        super.fromJSON(o);
        // A missing progress key reads as 0.
        this.value = o.optInt("progress", 0);
        this.text = optString(o, "text");
    }
}
