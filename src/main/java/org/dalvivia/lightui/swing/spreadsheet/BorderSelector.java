/*
 * Shows a row of four toggle buttons for the left, top, right and bottom borders plus a "..."
 * button that opens a modal editor for per-side visibility, colour and size. Which sides are on is
 * held by the buttons themselves, while colours and sizes sit in plain fields that the editor
 * reads when it opens and overwrites on OK. Registered listeners are notified when the user
 * toggles a side or confirms the editor; the programmatic setters change state silently. In
 * read-only mode no handlers are attached, so neither toggling nor the "..." button reaches the
 * listeners or the editor.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.dordanex.ui.JLabelBold;

public class BorderSelector extends JPanel {

    /**
     * The panel keeps its own listener list; it allows duplicates, so a listener added twice is
     * called twice per change, and remove drops only its first occurrence.
     */
    private final List<ActionListener> aListeners = new ArrayList<>();
    private final JRadioButton bLeft, bTop, bRight, bBottom, bInterCells;

    /**
     * Per-side colours start black and change only through the setters or by confirming the
     * editor; they are kept whether or not the side is selected.
     */
    private Color leftBorderColor = Color.BLACK;
    private Color topBorderColor = Color.BLACK;
    private Color rightBorderColor = Color.BLACK;
    private Color bottomBorderColor = Color.BLACK;
    private Color interCellsBorderColor = Color.BLACK;

    /**
     * Sizes are copied into a spinner limited to 1..72 when the editor opens, and
     * SpinnerNumberModel rejects an initial value outside its bounds, so sizes must stay in that
     * range for the editor to open.
     */
    private int leftBorderSize = 1;
    private int topBorderSize = 1;
    private int rightBorderSize = 1;
    private int bottomBorderSize = 1;
    private int interCellsBorderSize = 1;

    /**
     * The parameter order is left, right, top, bottom, unlike the on-screen order of left, top,
     * right, bottom used when the buttons are added below.
     */
    public BorderSelector(boolean left, boolean right, boolean top, boolean bottom, boolean readOnly) {
        this.setLayout(new FlowLayout(FlowLayout.LEFT));
        this.add(new JLabel("Bordures"));

        // Icons are loaded from resources next to this class, and readOnly is handed on to each
        // button.
        this.bLeft = new BorderRadioButton(new ImageIcon(this.getClass().getResource("border_left.png")), readOnly);
        this.bTop = new BorderRadioButton(new ImageIcon(this.getClass().getResource("border_top.png")), readOnly);
        this.bRight = new BorderRadioButton(new ImageIcon(this.getClass().getResource("border_right.png")), readOnly);
        this.bBottom = new BorderRadioButton(new ImageIcon(this.getClass().getResource("border_bottom.png")), readOnly);
        this.bInterCells = new BorderRadioButton(new ImageIcon(this.getClass().getResource("border_bottom.png")), readOnly);

        // The initial selection is applied before any listener exists, so it notifies no one.
        this.bLeft.setSelected(left);
        this.bRight.setSelected(right);
        this.bTop.setSelected(top);
        this.bBottom.setSelected(bottom);

        this.add(this.bLeft);
        this.add(this.bTop);
        this.add(this.bRight);
        this.add(this.bBottom);

        // The button is added even in read-only mode, where it gets no handler and clicking it
        // does nothing.
        final JButton borderEditorButton = new JButton("...");
        borderEditorButton.setBorderPainted(false);
        this.add(borderEditorButton);

        // One shared listener forwards every user toggle as an event whose source is this panel,
        // so subscribers never see the individual button.
        if (!readOnly) {
            // toggle
            ActionListener l = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    fireActionPerformed();
                }
            };

            this.bLeft.addActionListener(l);
            this.bRight.addActionListener(l);
            this.bTop.addActionListener(l);
            this.bBottom.addActionListener(l);

            // show border editor
            borderEditorButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showBorderEditorDialog();
                }
            });
        }
    }

    public void addActionListener(ActionListener actionListener) {
        aListeners.add(actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        aListeners.remove(actionListener);
    }

    /**
     * Each listener gets a new event with this panel as source, ACTION_FIRST as id and an empty
     * command, so listeners must call the getters to learn what changed. The loop walks the live
     * ArrayList, so adding or removing a listener from inside a callback throws
     * ConcurrentModificationException.
     */
    public void fireActionPerformed() {
        for (ActionListener l : this.aListeners) {
            l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, ""));
        }
    }

    public boolean isLeftSelected() {
        return this.bLeft.isSelected();
    }

    public boolean isRightSelected() {
        return this.bRight.isSelected();
    }

    public boolean isTopSelected() {
        return this.bTop.isSelected();
    }

    public boolean isBottomSelected() {
        return this.bBottom.isSelected();
    }

    /**
     * Only the button state changes; AbstractButton.setSelected fires no action event, so
     * listeners are not told.
     */
    public void setLeftSelected(boolean selected) {
        this.bLeft.setSelected(selected);
    }

    public void setRightSelected(boolean selected) {
        this.bRight.setSelected(selected);
    }

    public void setTopSelected(boolean selected) {
        this.bTop.setSelected(selected);
    }

    public void setBottomSelected(boolean selected) {
        this.bBottom.setSelected(selected);
    }

    public Color getLeftBorderColor() {
        return leftBorderColor;
    }

    /**
     * The colour is stored without notifying listeners; the editor shows it the next time it
     * opens.
     */
    public void setLeftBorderColor(Color color) {
        this.leftBorderColor = color;
    }

    public Color getTopBorderColor() {
        return topBorderColor;
    }

    public void setTopBorderColor(Color color) {
        this.topBorderColor = color;
    }

    public Color getRightBorderColor() {
        return rightBorderColor;
    }

    public void setRightBorderColor(Color color) {
        this.rightBorderColor = color;
    }

    public Color getBottomBorderColor() {
        return bottomBorderColor;
    }

    public void setBottomBorderColor(Color color) {
        this.bottomBorderColor = color;
    }

    public int getLeftBorderSize() {
        return leftBorderSize;
    }

    public void setLeftBorderSize(int size) {
        this.leftBorderSize = size;
    }

    public int getTopBorderSize() {
        return topBorderSize;
    }

    public void setTopBorderSize(int size) {
        this.topBorderSize = size;
    }

    public int getRightBorderSize() {
        return rightBorderSize;
    }

    public void setRightBorderSize(int size) {
        this.rightBorderSize = size;
    }

    public int getBottomBorderSize() {
        return bottomBorderSize;
    }

    public void setBottomBorderSize(int size) {
        this.bottomBorderSize = size;
    }

    /**
     * Affiche un dialogue pour configurer individuellement chaque bordure (haut, gauche, droite,
     * bas) avec couleur et taille.
     */
    private void showBorderEditorDialog() {
        // The top-level ancestor may be any window, such as a Frame or a JDialog. If it has no
        // window yet, parentFrame is null and the dialog gets no owner.
        Window parentFrame = SwingUtilities.getWindowAncestor(this);
        // DEFAULT_MODALITY_TYPE is application-modal, so the setVisible(true) call at the end
        // blocks until OK or Cancel disposes the dialog.
        JDialog dialog = new JDialog(parentFrame, "Bordures", Dialog.DEFAULT_MODALITY_TYPE);
        dialog.setLayout(new BorderLayout());

        // Panneau principal avec les bordures
        JPanel mainPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Panneau pour chaque bordure
        BorderEditorPanel topPanel = new BorderEditorPanel("Bordure haute", this.bTop.isSelected(), topBorderColor, topBorderSize);
        // Each editor panel is seeded from the current button state and fields, so Cancel leaves
        // them untouched and reopening shows the last confirmed values.
        BorderEditorPanel leftPanel = new BorderEditorPanel("Bordure gauche", this.bLeft.isSelected(), leftBorderColor, leftBorderSize);
        BorderEditorPanel rightPanel = new BorderEditorPanel("Bordure droite", this.bRight.isSelected(), rightBorderColor, rightBorderSize);
        BorderEditorPanel bottomPanel = new BorderEditorPanel("Bordure basse", this.bBottom.isSelected(), bottomBorderColor, bottomBorderSize);

        // The four panels are stacked in one column, top, left, right, bottom, on grid rows 0 to
        // 3.
        gbc.gridx = 0;
        gbc.gridy = 0;
        mainPanel.add(topPanel, gbc);
        gbc.gridy = 1;
        mainPanel.add(leftPanel, gbc);
        gbc.gridy = 2;
        mainPanel.add(rightPanel, gbc);
        gbc.gridy = 3;
        mainPanel.add(bottomPanel, gbc);

        dialog.add(mainPanel, BorderLayout.CENTER);

        // Boutons OK/Annuler
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Annuler");

        // OK writes all four sides back to the buttons and fields first, then fires one
        // notification and closes, so listeners see a consistent set of values rather than four
        // separate changes.
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Appliquer les changements
                bTop.setSelected(topPanel.isBorderVisible());
                topBorderColor = topPanel.getColor();
                topBorderSize = topPanel.getBorderSize();

                bLeft.setSelected(leftPanel.isBorderVisible());
                leftBorderColor = leftPanel.getColor();
                leftBorderSize = leftPanel.getBorderSize();

                bRight.setSelected(rightPanel.isBorderVisible());
                rightBorderColor = rightPanel.getColor();
                rightBorderSize = rightPanel.getBorderSize();

                bBottom.setSelected(bottomPanel.isBorderVisible());
                bottomBorderColor = bottomPanel.getColor();
                bottomBorderSize = bottomPanel.getBorderSize();

                // Notifier les listeners
                fireActionPerformed();

                dialog.dispose();
            }
        });

        // Cancel closes without copying anything back and without notifying listeners.
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });

        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        dialog.add(buttonPanel, BorderLayout.SOUTH);

        // The dialog is packed before setLocationRelativeTo so that centring uses its final size;
        // with a null owner it is centred on the screen.
        dialog.pack();
        dialog.setLocationRelativeTo(parentFrame);
        dialog.setResizable(false);
        dialog.setVisible(true);
    }

    /**
     * Panneau d'édition pour une bordure individuelle.
     */
    private static class BorderEditorPanel extends JPanel {
        private final JCheckBox visibleCheckBox;
        private final ButtonColor colorButton;
        private final JSpinner sizeSpinner;

        /**
         * The first row holds a bold title across three columns, and the second row holds the
         * checkbox in column 0, the colour label and button in columns 1 and 2, and the size label
         * and spinner in columns 3 and 4.
         */
        public BorderEditorPanel(String title, boolean visible, Color color, int size) {
            this.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(2, 5, 2, 5);

            // Ligne 1 : Titre
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 3;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            JLabel visibleLabel = new JLabelBold(title);
            this.add(visibleLabel, gbc);

            // Ligne 2 : Visible (checkbox simple)
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            gbc.gridy++;
            this.visibleCheckBox = new JCheckBox("Visible");
            this.visibleCheckBox.setSelected(visible);
            this.add(this.visibleCheckBox, gbc);

            // Ligne 2 : Couleur
            gbc.gridx = 1;
            this.add(new JLabel("Couleur:"), gbc);
            gbc.gridx = 2;
            // The editor only opens when the selector is not read-only, so the colour button is
            // created with false, the argument that ColorAndSizeSelector fills from its readOnly
            // flag.
            this.colorButton = new ButtonColor(false);
            this.colorButton.setColor(color);
            this.add(this.colorButton, gbc);

            // Ligne 2 : Taille (colonnes 3-4)
            gbc.gridx = 3;
            this.add(new JLabel("Taille:"), gbc);
            gbc.gridx = 4;
            // Sizes run from 1 to 72 in steps of 1, and an initial size outside that range makes
            // the model constructor throw IllegalArgumentException.
            this.sizeSpinner = new JSpinner(new SpinnerNumberModel(size, 1, 72, 1));
            this.add(this.sizeSpinner, gbc);
        }

        public boolean isBorderVisible() {
            return visibleCheckBox.isSelected();
        }

        public Color getColor() {
            return colorButton.getColor();
        }

        public int getBorderSize() {
            // The spinner value comes back as an Object, so it is cast to Number and turned into
            // an int.
            return ((Number) sizeSpinner.getValue()).intValue();
        }
    }
}
