/*
 * Shows the colour as a 16-pixel square icon whose painter reads the color field at each repaint,
 * so setColor needs only a repaint. A click opens a modal chooser started on the current colour.
 * Only a picked colour that differs from it is stored and sent to the listeners, in a ChangeEvent
 * whose source is the button.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Button showing a colour; a click opens a colour chooser, and a colour picked there reaches the
 * colour change listeners. setColor only changes what is shown. In readOnly mode the button is
 * disabled.
 */
public class ButtonColor extends JButton {

    /**
     * Side of the swatch in pixels, used to paint it and as the icon's width and height.
     */
    private static final int SIZE = 16;

    private final List<ChangeListener> colorListeners = new ArrayList<>();
    private Color color;

    public ButtonColor(boolean readOnly) {
        this.setIcon(new Icon() {
            @Override
            public void paintIcon(java.awt.Component c, Graphics g, int x, int y) {
                // With no colour yet, only the gray border is drawn.
                if (ButtonColor.this.color != null) {
                    g.setColor(ButtonColor.this.color);
                    g.fillRect(x, y, SIZE, SIZE);
                }
                g.setColor(Color.GRAY);
                // drawRect with size SIZE - 1 covers exactly SIZE pixels, so the border lines up
                // with the filled square.
                g.drawRect(x, y, SIZE - 1, SIZE - 1);
            }

            @Override
            public int getIconWidth() {
                return SIZE;
            }

            @Override
            public int getIconHeight() {
                return SIZE;
            }
        });
        this.setEnabled(!readOnly);
        this.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Blocks until the dialog closes.
                final Color c = JColorChooser.showDialog(ButtonColor.this, "Couleur", ButtonColor.this.color);
                // Cancel gives null and keeps the current colour.
                if (c != null && !c.equals(ButtonColor.this.color)) {
                    setColor(c);
                    final ChangeEvent evt = new ChangeEvent(ButtonColor.this);
                    // Loops over a copy, so a listener that adds a listener while being notified
                    // doesn't break the loop.
                    for (ChangeListener l : new ArrayList<>(ButtonColor.this.colorListeners)) {
                        l.stateChanged(evt);
                    }
                }
            }
        });
    }

    public Color getColor() {
        return this.color;
    }

    public void setColor(Color color) {
        this.color = color;
        this.repaint();
    }

    public void addColorChangeListener(ChangeListener l) {
        this.colorListeners.add(l);
    }
}
