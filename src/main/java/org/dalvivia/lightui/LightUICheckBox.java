/*
 * A check box element holding one checked flag, which toJSON writes under "checked" and fromJSON
 * reads back, while LightUIElement handles the type and label.
 */
package org.dalvivia.lightui;

import org.dordanex.json.JSONObject;

/**
 * A check box with its label.
 */
public class LightUICheckBox extends LightUIElement {

    private static final long serialVersionUID = 1L;

    private boolean checked;

    public LightUICheckBox() {
        this(null);
    }

    public LightUICheckBox(String label) {
        super();
        this.setType(TYPE_CHECKBOX);
        this.setLabel(label);
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject o = super.toJSON();
        o.put("checked", this.checked);
        return o;
    }

    @Override
    public void fromJSON(JSONObject o) {
        super.fromJSON(o);
        // A missing "checked" key reads as unchecked, the same state a new box starts in.
        this.checked = o.optBoolean("checked", false);
    }
}
