package org.dalvivia.lightui;

/**
 * A short label on a coloured background.
 */
public class LightUIBadge extends LightUIElement {

    private static final long serialVersionUID = 1L;

    public LightUIBadge(String label) {
        super();
        this.setType(TYPE_BADGE);
        // The label is the text shown on the badge.
        this.setLabel(label);
    }
}
