package org.dalvivia.lightui;

import java.util.ArrayList;
import java.util.List;

import org.dordanex.json.JSONObject;

/**
 * A panel : its children are lines ({@link LightUILine}), laid out one under the other.
 */
public class LightUIPanel extends LightUIContainer {

    private static final long serialVersionUID = 1L;

    /**
     * Callers add to this list directly. It isn't written by toJSON.
     */
    private final List<LightController> controlers = new ArrayList<>();
    private boolean verticallyScrollable;
    private boolean verticallyResizable;

    public LightUIPanel() {
        super();
        this.setType(TYPE_PANEL);
    }

    /**
     * Lines are appended, so each new line is laid out under the previous ones.
     */
    public void addLine(LightUILine line) {
        this.addChild(line);
    }

    /**
     * Add a new line holding only the element.
     * 
     * @param element the element.
     * @return the new line.
     */
    public LightUILine addNewLine(LightUIElement element) {
        final LightUILine line = new LightUILine();
        line.addChild(element);
        this.addLine(line);
        return line;
    }

    /**
     * Replace all the lines by one line holding only the element.
     * 
     * @param element the element.
     */
    public void setSoleChild(LightUIElement element) {
        // Clears the panel first, so the element is never added beside the old lines.
        this.clear();
        this.addNewLine(element);
    }

    /**
     * The controllers wiring elements of this panel (e.g. a button enabled by a table selection).
     * 
     * @return the controllers, never <code>null</code>.
     */
    public List<LightController> getControlers() {
        return this.controlers;
    }

    public boolean isVerticallyScrollable() {
        return this.verticallyScrollable;
    }

    public void setVerticallyScrollable(boolean verticallyScrollable) {
        this.verticallyScrollable = verticallyScrollable;
    }

    /**
     * There is no getter. The flag only reaches the JSON.
     */
    public void setVerticallyResizable(boolean verticallyResizable) {
        this.verticallyResizable = verticallyResizable;
    }

    /**
     * Only the two flags are added. The controllers aren't part of the JSON.
     */
    @Override
    public JSONObject toJSON() {
        final JSONObject o = super.toJSON();
        o.put("vertically-scrollable", this.verticallyScrollable);
        o.put("vertically-resizable", this.verticallyResizable);
        return o;
    }

    @Override
    public void fromJSON(JSONObject o) {
        super.fromJSON(o);
        this.verticallyScrollable = o.optBoolean("vertically-scrollable", false);
        this.verticallyResizable = o.optBoolean("vertically-resizable", false);
    }
}
