/*
 * Icon-only radio button that draws a thin blue frame when selected and is disabled when
 * read-only.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JRadioButton;

/**
 * Bouton radio avec bordure quand sélectionné.
 */
public class BorderRadioButton extends JRadioButton {

    public BorderRadioButton(ImageIcon imageIcon, boolean readOnly) {
        super("", imageIcon);
        setBorderPainted(true);
        setEnabled(!readOnly);
    }

    @Override
    protected void paintBorder(Graphics g) {
        // Nothing is drawn when unselected, so the look-and-feel border never appears.
        if (isSelected()) {
            g.setColor(new Color(0, 150, 250));
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
    }
}
