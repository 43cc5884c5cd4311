package org.dordanex.ui;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints for forms: first cell, west anchor, horizontal fill and small insets.
 */
public class DefaultGridBagConstraints extends GridBagConstraints {

    private static final long serialVersionUID = 1L;

    public DefaultGridBagConstraints() {
        super();
        this.gridx = 0;
        this.gridy = 0;
        this.anchor = WEST;
        this.fill = HORIZONTAL;
        // Insets are top, left, bottom, right: 2 pixels around, 3 on the left.
        this.insets = new Insets(2, 3, 2, 2);
    }
}
