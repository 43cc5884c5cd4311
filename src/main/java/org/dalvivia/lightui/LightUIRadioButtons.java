/*
 * Keeps the labels of a radio group in a list of its own, together with the index of the selected
 * choice, and saves them to JSON as an array and an int. fromJSON fills the same list again in
 * place.
 */
package org.dalvivia.lightui;

import java.util.ArrayList;
import java.util.List;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;

/**
 * A group of radio buttons, one per choice.
 */
public class LightUIRadioButtons extends LightUIElement {

    private static final long serialVersionUID = 1L;

    private final List<String> choices;
    private int selectedChoiceIndex;

    /**
     * @param label the label of the group.
     * @param choices the labels of the buttons.
     * @param selectedChoiceIndex the index of the selected choice, -1 for none.
     */
    public LightUIRadioButtons(String label, List<String> choices, int selectedChoiceIndex) {
        super();
        this.setType(TYPE_RADIO_BUTTONS);
        this.setLabel(label);
        // Copied, so later changes to the caller's list don't change the buttons, and fromJSON can
        // clear and refill this list.
        this.choices = new ArrayList<>(choices);
        this.selectedChoiceIndex = selectedChoiceIndex;
    }

    public List<String> getChoices() {
        return this.choices;
    }

    public int getSelectedChoiceIndex() {
        return this.selectedChoiceIndex;
    }

    public void setSelectedChoiceIndex(int selectedChoiceIndex) {
        this.selectedChoiceIndex = selectedChoiceIndex;
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject o = super.toJSON();
        o.put("choices", new JSONArray(this.choices));
        o.put("selected-index", this.selectedChoiceIndex);
        return o;
    }

    @Override
    public void fromJSON(JSONObject o) {
        super.fromJSON(o);
        // Cleared first so reading twice doesn't duplicate the choices; a missing array leaves the
        // group with no choices.
        this.choices.clear();
        final JSONArray array = o.optJSONArray("choices");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                this.choices.add(array.getString(i));
            }
        }
        // A missing key reads as -1, the constructor's value for no selection; the index isn't
        // checked against the number of choices.
        this.selectedChoiceIndex = o.optInt("selected-index", -1);
    }
}
