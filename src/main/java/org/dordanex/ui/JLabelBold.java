package org.dordanex.ui;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * A label written in the bold variant of its font.
 */
public class JLabelBold extends JLabel {

    private static final long serialVersionUID = 1L;

    public JLabelBold(String text) {
        super(text);
        // Keeps the family and size of the current font; only the style changes.
        this.setFont(this.getFont().deriveFont(Font.BOLD));
    }
}
