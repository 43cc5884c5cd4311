package org.dordanex.ui;

import java.awt.Insets;

/**
 * Constraints for forms: first cell, north-west anchor, horizontal fill and no insets.
 */
public class DefaultExtendedGridConstraints extends ExtendedGridConstraints {

    public DefaultExtendedGridConstraints() {
        super();
        this.gridx = 0;
        this.gridy = 0;
        // A new Insets for each instance, since the field is public and mutable.
        this.insets = new Insets(0, 0, 0, 0);
        this.fill = FillMode.HORIZONTAL;
        this.anchor = Anchor.NORTHWEST;
    }
}
