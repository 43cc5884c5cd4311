package org.dalvivia.lightui;

import org.dordanex.json.JSONObject;

/**
 * A line of a panel. Its elements are either put in the columns of the panel grid
 * ({@link GridAlign#GRID}) or flow from the left or the right side.
 */
public class LightUILine extends LightUIContainer {

    private static final long serialVersionUID = 1L;

    public static enum GridAlign {
        GRID, LEFT, RIGHT
    }

    private GridAlign gridAlignment = GridAlign.GRID;
    /**
     * 0 by default: the line takes none of the extra height.
     */
    private int weightY;

    public LightUILine() {
        super();
        this.setType(TYPE_LINE);
    }

    public GridAlign getGridAlignment() {
        return this.gridAlignment;
    }

    public void setGridAlignment(GridAlign gridAlignment) {
        this.gridAlignment = gridAlignment;
    }

    /**
     * How much of the extra height of the panel this line takes.
     */
    public int getWeightY() {
        return this.weightY;
    }

    public void setWeightY(int weightY) {
        this.weightY = weightY;
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject o = super.toJSON();
        o.put("grid-alignment", this.gridAlignment.name());
        o.put("weight-y", this.weightY);
        return o;
    }

    @Override
    public void fromJSON(JSONObject o) {
        super.fromJSON(o);
        // A missing key gives GRID. An unknown name makes valueOf throw IllegalArgumentException.
        this.gridAlignment = GridAlign.valueOf(o.optString("grid-alignment", GridAlign.GRID.name()));
        this.weightY = o.optInt("weight-y", 0);
    }
}
