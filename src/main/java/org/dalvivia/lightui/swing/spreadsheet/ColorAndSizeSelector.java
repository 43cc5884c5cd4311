/*
 * A toolbar panel for font size, bold, italic, text colour and background colour, each value held
 * in its own control. Any user change on any control is passed on as one action event to the
 * listeners registered with addActionListener. Getters read the controls directly. setFontSize
 * suppresses the event its spinner would otherwise send, so loading a cell's values into the panel
 * is not reported as a user edit. In read-only mode no listeners are attached to the controls.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorAndSizeSelector extends JPanel {

    private final List<ActionListener> aListeners = new ArrayList<>();
    private final JToggleButton boldButton = new JToggleButton("B");
    private final JToggleButton italicButton = new JToggleButton("I");
    private final JSpinner spinnerSize;
    private final ButtonColor bColor, bBackgroundColor;
    /**
     * This flag is set only while setFontSize updates the spinner, and while it is true
     * fireActionPerformed returns without notifying anyone.
     */
    private boolean fireDisabled;

    public ColorAndSizeSelector(int fontSize, Color textColor, Color bgColor, boolean readOnly) {
        this.setLayout(new FlowLayout(FlowLayout.LEFT));
        this.add(new JLabel("Texte et fond"));

        // The font size runs from 1 to 200 in steps of 1, and an initial size outside that range
        // makes SpinnerNumberModel throw.
        this.spinnerSize = new JSpinner(new SpinnerNumberModel(fontSize, 1, 200, 1));

        this.bColor = new ButtonColor(readOnly);
        this.bColor.setColor(textColor);
        this.bBackgroundColor = new ButtonColor(readOnly);
        this.bBackgroundColor.setColor(bgColor);

        this.boldButton.setFont(this.boldButton.getFont().deriveFont(Font.BOLD));
        this.italicButton.setFont(this.italicButton.getFont().deriveFont(Font.ITALIC));

        this.add(this.spinnerSize);
        this.add(this.boldButton);
        this.add(this.italicButton);
        this.add(this.bColor);
        this.add(this.bBackgroundColor);

        if (!readOnly) {
            ActionListener l = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    fireActionPerformed();
                }
            };
            // The spinner and colour buttons report through change listeners and the toggle
            // buttons through action listeners, and both paths end in the same fire method.
            ChangeListener changeListener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    fireActionPerformed();
                }
            };
            this.spinnerSize.addChangeListener(changeListener);
            this.bColor.addColorChangeListener(changeListener);
            this.bBackgroundColor.addColorChangeListener(changeListener);

            this.boldButton.addActionListener(l);
            this.italicButton.addActionListener(l);
        }
    }

    public void addActionListener(ActionListener actionListener) {
        aListeners.add(actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        aListeners.remove(actionListener);
    }

    /**
     * Each listener gets a new event with this panel as source and an empty command, so it must
     * read the getters to learn the values.
     */
    public void fireActionPerformed() {
        if (this.fireDisabled)
            return;
        for (ActionListener l : this.aListeners) {
            l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, ""));
        }
    }

    public int getFontSize() {
        return ((Number) this.spinnerSize.getValue()).intValue();
    }

    /**
     * The spinner holds an Integer, so equals with the boxed size compares values: setting 12
     * while 12 is shown does nothing. Otherwise the flag suppresses the spinner's change event, so
     * listeners are not told.
     */
    public void setFontSize(int size) {
        if (!this.spinnerSize.getValue().equals(size)) {
            this.fireDisabled = true;
            this.spinnerSize.setValue(size);
            this.fireDisabled = false;
        }
    }

    public Color getTextColor() {
        return bColor.getColor();
    }

    public void setTextColor(Color color) {
        this.bColor.setColor(color);
    }

    public Color getBackgroundColor() {
        return this.bBackgroundColor.getColor();
    }

    public void setBackgroundColor(Color color) {
        this.bBackgroundColor.setColor(color);
    }

    public boolean isBold() {
        return this.boldButton.isSelected();
    }

    /**
     * setSelected on a toggle button fires no action event, so the listeners registered here are
     * not notified.
     */
    public void setBold(boolean bold) {
        this.boldButton.setSelected(bold);
    }

    public boolean isItalic() {
        return this.italicButton.isSelected();
    }

    public void setItalic(boolean italic) {
        this.italicButton.setSelected(italic);
    }
}
