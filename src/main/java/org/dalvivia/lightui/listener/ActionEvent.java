package org.dalvivia.lightui.listener;

import java.util.List;

import org.dalvivia.lightui.LightUIElement;
import org.dalvivia.lightui.UIContext;

/**
 * A user action : its type (eg "selection-changed"), its parameters, the object acted on (an
 * element or a menu item) and the element the action happened in.
 */
public class ActionEvent {

    private final UIContext context;
    private final Object source;
    private final String type;
    private final List<?> params;
    private final LightUIElement uiElement;

    /**
     * Keeps each argument as given, with no null checks; params is the caller's own list, so later
     * changes to it show in this event.
     */
    public ActionEvent(UIContext context, Object source, String type, List<?> params, LightUIElement uiElement) {
        this.context = context;
        this.source = source;
        this.type = type;
        this.params = params;
        this.uiElement = uiElement;
    }

    public UIContext getContext() {
        return this.context;
    }

    /**
     * @return the element, or the menu item, acted on.
     */
    public Object getSource() {
        return this.source;
    }

    public String getType() {
        return this.type;
    }

    /**
     * @return the parameters, may be <code>null</code>.
     */
    public List<?> getParams() {
        return this.params;
    }

    /**
     * @return the element the action happened in, eg the one a popup menu was opened on.
     */
    public LightUIElement getUIElement() {
        return this.uiElement;
    }

    @Override
    public String toString() {
        // A null params list prints as "null"; the source is printed with its own toString.
        return this.getClass().getSimpleName() + " " + this.type + " " + this.params + " on " + this.source;
    }
}
