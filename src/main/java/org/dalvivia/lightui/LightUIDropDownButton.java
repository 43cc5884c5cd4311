package org.dalvivia.lightui;

/**
 * A button opening a list of buttons, its children.
 */
public class LightUIDropDownButton extends LightUIContainer {

    private static final long serialVersionUID = 1L;

    public LightUIDropDownButton(String label) {
        super();
        this.setType(TYPE_DROPDOWN_BUTTON);
        this.setLabel(label);
    }

    /**
     * The list entries are buttons. This overload takes only those and adds them like any child.
     */
    public void addChild(LightUIButton button) {
        super.addChild(button);
    }
}
