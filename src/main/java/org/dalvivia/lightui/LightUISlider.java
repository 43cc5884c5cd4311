/*
 * Describes a slider with a range, 0 to 100 by default, and labels at chosen values, and stores
 * the selected value as the element's string value. The getters and setters convert between
 * Integer and that string. In JSON the labels become an object keyed by the value as text.
 */
package org.dalvivia.lightui;

import java.util.Map;
import java.util.TreeMap;

import org.dordanex.json.JSONObject;

/**
 * A slider between a minimum and a maximum, some values having a label. The selected value is
 * the string value.
 */
public class LightUISlider extends LightUIElement {

    private static final long serialVersionUID = 1L;

    private int minValue = 0;
    private int maxValue = 100;
    /**
     * A TreeMap keeps the labels in ascending order of value; setting a label again for the same
     * value replaces it.
     */
    private final Map<Integer, String> labels = new TreeMap<>();

    public LightUISlider() {
        super();
        this.setType(TYPE_SLIDER);
    }

    public int getMinValue() {
        return this.minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setLabel(int value, String label) {
        this.labels.put(value, label);
    }

    /**
     * @return the labels by value, in ascending order of value.
     */
    public Map<Integer, String> getLabels() {
        return this.labels;
    }

    /**
     * @return the selected value, <code>null</code> if none.
     */
    public Integer getSelectedValue() {
        final String s = this.getStringValue();
        // A null or empty string gives null, "42" gives 42, and a non-numeric string makes valueOf
        // throw NumberFormatException.
        return s == null || s.isEmpty() ? null : Integer.valueOf(s);
    }

    public void setSelectedValue(Integer value) {
        // Null clears the selection; 42 is stored as "42".
        this.setStringValue(value == null ? null : value.toString());
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject o = super.toJSON();
        o.put("min-value", this.minValue);
        o.put("max-value", this.maxValue);
        final JSONObject labelsObj = new JSONObject();
        for (final Map.Entry<Integer, String> e : this.labels.entrySet()) {
            // JSON keys are strings, so the label at 25 is written under "25", and fromJSON parses
            // it back.
            labelsObj.put(String.valueOf(e.getKey()), e.getValue());
        }
        o.put("labels", labelsObj);
        return o;
    }

    @Override
    public void fromJSON(JSONObject o) {
        super.fromJSON(o);
        this.minValue = o.optInt("min-value", 0);
        this.maxValue = o.optInt("max-value", 100);
        // Cleared first so old labels don't stay; a key that isn't an integer throws
        // NumberFormatException.
        this.labels.clear();
        final JSONObject labelsObj = o.optJSONObject("labels");
        if (labelsObj != null) {
            for (final String key : labelsObj.keySet()) {
                this.labels.put(Integer.valueOf(key), labelsObj.getString(key));
            }
        }
    }
}
