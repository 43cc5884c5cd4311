package org.dalvivia.lightui;

/**
 * A horizontal or vertical line between elements.
 */
public class LightUISeparator extends LightUIElement {

    private static final long serialVersionUID = 1L;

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
}
