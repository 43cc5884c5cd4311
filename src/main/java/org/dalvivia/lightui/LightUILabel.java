/*
 * Builds a text element the user can't edit, whose label is the given text, in bold or not; the
 * one-argument constructor uses normal weight.
 */
package org.dalvivia.lightui;

/**
 * A text the user can't edit.
 */
public class LightUILabel extends LightUIElement {

    private static final long serialVersionUID = 1L;

    public LightUILabel(String label) {
        this(label, false);
    }

    public LightUILabel(String label, boolean bold) {
        super();
        this.setType(TYPE_LABEL);
        this.setLabel(label);
        this.setFontBold(bold);
    }
}
