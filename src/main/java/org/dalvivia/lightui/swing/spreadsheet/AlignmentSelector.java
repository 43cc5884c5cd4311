/*
 * Shows two groups of three icon radio buttons, one for horizontal and one for vertical cell
 * alignment, and reports each choice as an int code. The code of each button is stored in its
 * mnemonic, so the getters read it back from the selected model while the setters map a code onto
 * a button. User clicks go through a single shared listener into fireActionPerformed, which relays
 * them to the registered listeners. In read-only mode the buttons are disabled and that relay is
 * never attached.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Sélecteur d'alignement horizontal et vertical d'une cellule.
 */
public class AlignmentSelector extends JPanel {

    private final ButtonGroup bgHorizontal = new ButtonGroup();
    private final ButtonGroup bgVertical = new ButtonGroup();

    /**
     * Listeners receive a fresh ActionEvent whose source is this panel; being transient, they are
     * not kept if the panel is serialized.
     */
    private final transient List<ActionListener> aListeners = new ArrayList<ActionListener>();

    private final JRadioButton bLeft;
    private final JRadioButton bCenter;
    private final JRadioButton bRight;

    private final JRadioButton bTop;
    private final JRadioButton bMiddle;
    private final JRadioButton bBottom;

    /**
     * readOnly is passed to every button, which disables it, and also stops the click relay from
     * being installed below.
     */
    public AlignmentSelector(boolean readOnly) {
        super();

        setLayout(new FlowLayout(FlowLayout.LEFT));

        add(new JLabel("Alignement "));
        // le mnemonic de chaque bouton porte la valeur d'alignement retournee
        this.bLeft = new BorderRadioButton(new ImageIcon(getClass().getResource("halign_left.png")), readOnly);
        // Horizontal codes run right to left: right is 0, center 1, left 2, the reverse of the
        // vertical order below.
        this.bLeft.setMnemonic(2);
        this.bCenter = new BorderRadioButton(new ImageIcon(getClass().getResource("halign_center.png")), readOnly);
        this.bCenter.setMnemonic(1);
        this.bRight = new BorderRadioButton(new ImageIcon(getClass().getResource("halign_right.png")), readOnly);
        this.bRight.setMnemonic(0);

        this.bgHorizontal.add(this.bLeft);
        this.bgHorizontal.add(this.bCenter);
        this.bgHorizontal.add(this.bRight);

        add(this.bLeft);
        add(this.bCenter);
        add(this.bRight);
        // Selecting one button in each group at construction means getSelection never returns
        // null, since the setters only ever select.
        this.bgHorizontal.setSelected(this.bLeft.getModel(), true);

        add(new JLabel("  "));

        this.bTop = new BorderRadioButton(new ImageIcon(getClass().getResource("valign_top.png")), readOnly);
        this.bTop.setMnemonic(0);
        this.bMiddle = new BorderRadioButton(new ImageIcon(getClass().getResource("valign_middle.png")), readOnly);
        this.bMiddle.setMnemonic(1);
        this.bBottom = new BorderRadioButton(new ImageIcon(getClass().getResource("valign_bottom.png")), readOnly);
        this.bBottom.setMnemonic(2);

        this.bgVertical.add(this.bTop);
        this.bgVertical.add(this.bMiddle);
        this.bgVertical.add(this.bBottom);
        add(this.bTop);
        add(this.bMiddle);
        add(this.bBottom);
        this.bgVertical.setSelected(this.bMiddle.getModel(), true);

        final ActionListener l = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Calls from setHorizontalAlign or setVerticalAlign change the model directly and
                // raise no ActionEvent, so only user clicks reach listeners.
                fireActionPerformed();
            }
        };
        if (!readOnly) {
            Enumeration<AbstractButton> hElements = this.bgHorizontal.getElements();
            while (hElements.hasMoreElements()) {
                hElements.nextElement().addActionListener(l);
            }
            Enumeration<AbstractButton> vElements = this.bgVertical.getElements();
            while (vElements.hasMoreElements()) {
                vElements.nextElement().addActionListener(l);
            }
        }
    }

    /**
     * 2 gives bottom and 0 gives top; every other value, such as 5 or -1, falls back to middle.
     */
    public void setVerticalAlign(int v) {
        if (v == 2)
            this.bgVertical.setSelected(this.bBottom.getModel(), true);
        else if (v == 0)
            this.bgVertical.setSelected(this.bTop.getModel(), true);
        else
            this.bgVertical.setSelected(this.bMiddle.getModel(), true);
    }

    public int getVerticalAlign() {
        return this.bgVertical.getSelection().getMnemonic();
    }

    /**
     * 0 gives right and 1 gives center; every other value, such as 2 or 7, falls back to left.
     */
    public void setHorizontalAlign(int v) {
        if (v == 0)
            this.bgHorizontal.setSelected(this.bRight.getModel(), true);
        else if (v == 1)
            this.bgHorizontal.setSelected(this.bCenter.getModel(), true);
        else
            this.bgHorizontal.setSelected(this.bLeft.getModel(), true);
    }

    public int getHorizontalAlign() {
        return this.bgHorizontal.getSelection().getMnemonic();
    }

    public void addActionListener(ActionListener actionListener) {
        this.aListeners.add(actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        this.aListeners.remove(actionListener);
    }

    /**
     * Public, so callers can also notify listeners after a programmatic change that raised no
     * event of its own.
     */
    public void fireActionPerformed() {
        for (ActionListener l : this.aListeners)
            l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
    }
}
