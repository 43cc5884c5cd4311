package org.dalvivia.lightui;

/**
 * A button whose action needs the values of its panel.
 */
public class LightUIButtonWithContext extends LightUIButton {

    private static final long serialVersionUID = 1L;

    public LightUIButtonWithContext() {
        // No label and no id: both stay null.
        super();
    }
}
