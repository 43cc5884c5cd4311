package org.dalvivia.lightui;

import java.util.ArrayList;
import java.util.List;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;

/**
 * A combo : a list of items, one of them selected by its id.
 */
public class LightUIComboBox extends LightUIElement {

    private static final long serialVersionUID = 1L;

    private final List<LightUIComboBoxElement> values = new ArrayList<>();
    private Integer selectedId;
    /**
     * A reentrance flag that only matters during a call, so it isn't serialized.
     */
    private transient boolean handlingUserSelection;

    public LightUIComboBox() {
        super();
        this.setType(TYPE_COMBOBOX);
    }

    public synchronized void addValue(LightUIComboBoxElement value) {
        this.values.add(value);
    }

    public synchronized void addValues(List<LightUIComboBoxElement> values) {
        this.values.addAll(values);
    }

    public synchronized void clearValues() {
        this.values.clear();
    }

    public synchronized List<LightUIComboBoxElement> getValues() {
        return new ArrayList<>(this.values);
    }

    public Integer getSelectedId() {
        return this.selectedId;
    }

    /**
     * The item whose id is the selected one.
     * 
     * @return the selected item, <code>null</code> if none or not among the items.
     */
    public synchronized LightUIComboBoxElement getSelectedValue() {
        if (this.selectedId == null) {
            return null;
        }
        for (final LightUIComboBoxElement e : this.values) {
            if (this.selectedId.equals(e.getId())) {
                return e;
            }
        }
        return null;
    }

    /**
     * The user selected an item : this is what the UI contexts call. A call made while handling
     * the user's selection (eg by a subclass pushing the selection back) is the program's.
     * 
     * @param id the id of the item, <code>null</code> for none.
     */
    public void setSelectedId(Integer id) {
        // Only the outermost call counts as the user's. A nested call made while handling it, for
        // example by a listener re-selecting, passes false.
        final boolean fromUser = !this.handlingUserSelection;
        this.handlingUserSelection = true;
        try {
            this.setSelectedId(id, fromUser);
        } finally {
            // Only the outer call clears the flag, in finally, so an exception doesn't leave later
            // user calls marked as the program's.
            if (fromUser) {
                this.handlingUserSelection = false;
            }
        }
    }

    /**
     * Select an item.
     * 
     * @param id the id of the item, <code>null</code> for none.
     * @param fromUser <code>true</code> if the user selected it, <code>false</code> if the
     *        program did.
     */
    protected void setSelectedId(Integer id, boolean fromUser) {
        // The base class only stores the id. Subclasses hook their reactions here.
        this.selectedId = id;
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject o = super.toJSON();
        final JSONArray array = new JSONArray();
        // Iterates a copy from getValues, so values aren't read while another thread replaces
        // them.
        for (final LightUIComboBoxElement e : this.getValues()) {
            array.add(e.toJSON());
        }
        o.put("values", array);
        putIfNotNull(o, "selected-id", this.selectedId);
        return o;
    }

    @Override
    public void fromJSON(JSONObject o) {
        super.fromJSON(o);
        // The values are replaced, not merged.
        this.clearValues();
        final JSONArray array = o.optJSONArray("values");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                // Empty placeholder, filled entirely by fromJSON.
                final LightUIComboBoxElement e = new LightUIComboBoxElement(null, null);
                e.fromJSON(array.getJSONObject(i));
                this.addValue(e);
            }
        }
        // Read after the values but not checked against them.
        this.selectedId = optInteger(o, "selected-id");
    }
}
