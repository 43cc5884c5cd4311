package org.dalvivia.lightui;

/**
 * A one line input whose text is hidden. The text is the string value.
 */
public class LightUIPasswordField extends LightUIElement {

    private static final long serialVersionUID = 1L;

    public LightUIPasswordField() {
        super();
        this.setType(TYPE_PASSWORD_FIELD);
    }

    /**
     * Held in the string value, the same as a text field.
     */
    public String getValue() {
        return this.getStringValue();
    }
}
