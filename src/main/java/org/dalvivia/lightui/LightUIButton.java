package org.dalvivia.lightui;

/**
 * A button : pressing it fires its action listeners.
 */
public class LightUIButton extends LightUIElement {

    private static final long serialVersionUID = 1L;

    public LightUIButton() {
        // A null label, so a null id too.
        this(null);
    }

    /**
     * Create a button whose id and label are label.
     * 
     * @param label the label, also the id.
     */
    public LightUIButton(String label) {
        // The label is passed up as the id too, so two buttons with the same label share an id.
        super(label);
        this.setType(TYPE_BUTTON);
        this.setLabel(label);
    }
}
