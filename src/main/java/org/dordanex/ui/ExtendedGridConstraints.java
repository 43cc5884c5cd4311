package org.dordanex.ui;

import java.awt.Insets;

/**
 * Constraints of a component in an {@link ExtendedGridLayout}: its cell, its span, its insets,
 * how it fills its cells and where it sits when it does not fill them.
 */
public class ExtendedGridConstraints {

    public static enum FillMode {
        NONE, HORIZONTAL, VERTICAL, BOTH
    }

    /**
     * The position of a component in its cells, as the GridBagConstraints anchors.
     */
    public static enum Anchor {
        CENTER, NORTH, NORTHEAST, EAST, SOUTHEAST, SOUTH, SOUTHWEST, WEST, NORTHWEST, PAGE_START, PAGE_END, LINE_START, LINE_END, FIRST_LINE_START, FIRST_LINE_END, LAST_LINE_START, LAST_LINE_END
    }

    public int gridx;
    public int gridy;
    /**
     * The span in cells; 1 means the component takes only its own cell.
     */
    public int gridwidth = 1;
    public int gridheight = 1;
    /**
     * Null until set; the copy constructor keeps a null as null.
     */
    public Insets insets;
    public FillMode fill = FillMode.NONE;
    public Anchor anchor = Anchor.CENTER;

    public ExtendedGridConstraints() {
    }

    /**
     * Copy constructor, the insets are copied too so the copy can be changed on its own.
     * 
     * @param c the constraints to copy.
     */
    public ExtendedGridConstraints(ExtendedGridConstraints c) {
        this.gridx = c.gridx;
        this.gridy = c.gridy;
        this.gridwidth = c.gridwidth;
        this.gridheight = c.gridheight;
        // The enums are immutable and are shared.
        this.insets = c.insets == null ? null : (Insets) c.insets.clone();
        this.fill = c.fill;
        this.anchor = c.anchor;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + this.gridx + "," + this.gridy + " " + this.gridwidth + "x" + this.gridheight + " " + this.anchor + " " + this.fill + " " + this.insets;
    }
}
