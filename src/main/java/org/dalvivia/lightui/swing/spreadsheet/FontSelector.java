/*
 * Shows a foreground color button and, when a background color is given, a background color
 * button, side by side in one GridBag row. When the panel is editable, a color change on either
 * button is forwarded to the registered ActionListeners as an ActionEvent with this panel as
 * source and an empty command. In read-only mode no change listener is installed, so listeners are
 * only called through a direct fireActionPerformed call.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FontSelector extends JPanel {

    /**
     * Listeners are called in the order they were added. A listener added twice is called twice,
     * and one remove call drops one of the copies.
     */
    private final List<ActionListener> aListeners = new ArrayList<>();
    /**
     * Stays null when the constructor receives a null background. The background setter and getter
     * check for this.
     */
    private ButtonColor colorBgButton;
    private final ButtonColor colorFgButton;

    public FontSelector(Color fg, Color bg, boolean readOnly) {
        this.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 0.0;
        c.insets = new Insets(2, 4, 2, 4);

        c.weightx = 1.0;

        c.weightx = 0.0;
        // gridx is advanced twice before the add, so the foreground button lands at gridx 2 and
        // the background button at gridx 3.
        c.gridx++;
        this.colorFgButton = new ButtonColor(readOnly);
        this.colorFgButton.setColor(fg);
        c.gridx++;
        c.weightx = 0.0;
        this.add(this.colorFgButton, c);
        if (bg != null) {
            this.colorBgButton = new ButtonColor(readOnly);
            colorBgButton.setColor(bg);
            c.gridx++;
            this.add(this.colorBgButton, c);
        }

        if (!readOnly) {
            this.colorFgButton.addColorChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    fireActionPerformed();
                }
            });
            if (this.colorBgButton != null) {
                this.colorBgButton.addColorChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent e) {
                        fireActionPerformed();
                    }
                });
            }
        }
    }

    public void setSelectedBgColor(final Color c) {
        if (this.colorBgButton != null)
            this.colorBgButton.setColor(c);
    }

    public Color getSelectedBgColor() {
        // Without a background button, white is returned.
        return this.colorBgButton != null ? this.colorBgButton.getColor() : Color.WHITE;
    }

    public void setSelectedFgColor(final Color c) {
        this.colorFgButton.setColor(c);
    }

    public Color getSelectedFgColor() {
        return this.colorFgButton.getColor();
    }

    public void addActionListener(ActionListener actionListener) {
        this.aListeners.add(actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        this.aListeners.remove(actionListener);
    }

    public void fireActionPerformed() {
        for (ActionListener l : this.aListeners) {
            // Each listener receives its own new event object.
            l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
        }
    }

}
