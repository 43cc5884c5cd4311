package org.dalvivia.lightui;

/**
 * A one line text input. The text is the string value.
 */
public class LightUITextField extends LightUIElement {

    private static final long serialVersionUID = 1L;

    public LightUITextField() {
        this(null);
    }

    /**
     * The id may be null; the no-argument constructor passes null.
     */
    public LightUITextField(String id) {
        super(id);
        this.setType(TYPE_TEXT_FIELD);
    }

    public String getText() {
        return this.getStringValue();
    }

    public void setText(String text) {
        this.setStringValue(text);
    }
}
