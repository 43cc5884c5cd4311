/*
 * An item of a combo, written as one object of LightUIComboBox's "values" array: an id, a main
 * text, an optional second text and two icon names. toJSON writes only the fields that aren't
 * null, and fromJSON assigns every field through LightUIElement's optInteger and optString.
 */
package org.dalvivia.lightui;

import org.dordanex.json.JSONObject;
import org.dordanex.utils.io.Transferable;

/**
 * An item of a combo : an id, a main value, an optional second value and icons.
 */
public class LightUIComboBoxElement implements Transferable {

    private static final long serialVersionUID = 1L;

    /**
     * LightUIComboBox finds the selected item by comparing this id to its selected id with equals.
     */
    private Integer id;
    private String value1;
    private String value2;
    private String leftIcon;
    private String rightIcon;

    public LightUIComboBoxElement(Integer id, String value1) {
        this(id, value1, null);
    }

    public LightUIComboBoxElement(Integer id, String value1, String value2) {
        this.id = id;
        this.value1 = value1;
        this.value2 = value2;
    }

    public Integer getId() {
        return this.id;
    }

    public String getValue1() {
        return this.value1;
    }

    /**
     * @return the second value, eg a detail shown after the main one, may be <code>null</code>.
     */
    public String getValue2() {
        return this.value2;
    }

    public String getLeftIcon() {
        return this.leftIcon;
    }

    /**
     * @param leftIcon the name of the icon, eg "warning".
     */
    public void setLeftIcon(String leftIcon) {
        this.leftIcon = leftIcon;
    }

    public String getRightIcon() {
        return this.rightIcon;
    }

    public void setRightIcon(String rightIcon) {
        this.rightIcon = rightIcon;
    }

    @Override
    public String toString() {
        // The main value may be null, as on the blank item LightUIComboBox.fromJSON creates before
        // filling it.
        return this.value1;
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject o = new JSONObject();
        LightUIElement.putIfNotNull(o, "id", this.id);
        LightUIElement.putIfNotNull(o, "value1", this.value1);
        LightUIElement.putIfNotNull(o, "value2", this.value2);
        LightUIElement.putIfNotNull(o, "left-icon", this.leftIcon);
        LightUIElement.putIfNotNull(o, "right-icon", this.rightIcon);
        return o;
    }

    @Override
    public void fromJSON(JSONObject o) {
        // Every field is assigned from o, so this fills the blank item LightUIComboBox.fromJSON
        // builds with a null id and value.
        this.id = LightUIElement.optInteger(o, "id");
        this.value1 = LightUIElement.optString(o, "value1");
        this.value2 = LightUIElement.optString(o, "value2");
        this.leftIcon = LightUIElement.optString(o, "left-icon");
        this.rightIcon = LightUIElement.optString(o, "right-icon");
    }
}
