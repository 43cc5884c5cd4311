package org.dalvivia.lightui;

/**
 * A button handled by the UI context alone.
 */
public class LightUIButtonUnmanaged extends LightUIButton {

    private static final long serialVersionUID = 1L;

    public LightUIButtonUnmanaged(String label) {
        // The label also serves as the id, through LightUIButton.
        super(label);
    }
}
