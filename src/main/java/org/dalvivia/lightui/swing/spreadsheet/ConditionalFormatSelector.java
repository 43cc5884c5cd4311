/*
 * Shows a single button whose icon tells whether any rules are set. Rules pass through copy() when
 * going in with setRules and coming out with getRules. A click opens the modal editor. Only a
 * confirmed edit replaces the rules, updates the icon and notifies the registered listeners, while
 * cancelling changes nothing.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.dalvivia.lightui.spreadsheet.ConditionalFormattingRule;

/**
 * A compact component that edits a list of {@link ConditionalFormattingRule}: a single button
 * showing an active or inactive icon depending on whether rules are set, and that opens
 * {@link ConditionalFormatEditorDialog} on click unless read-only.
 */
public class ConditionalFormatSelector extends JPanel {

    /**
     * Both icons are loaded once for the class from resources in the same package.
     */
    private static final ImageIcon ACTIVE_ICON = new ImageIcon(ConditionalFormatSelector.class.getResource("fcond_active.png"));
    private static final ImageIcon INACTIVE_ICON = new ImageIcon(ConditionalFormatSelector.class.getResource("fcond_inactive.png"));

    private final List<ActionListener> aListeners = new ArrayList<ActionListener>();
    private final JButton editButton;
    private final List<ConditionalFormattingRule> rules = new ArrayList<ConditionalFormattingRule>();
    /**
     * True only while the rule list is not empty. Only setRules changes it, so a new selector
     * starts with the inactive icon.
     */
    private boolean active = false;

    public ConditionalFormatSelector(boolean readOnly) {
        setLayout(new FlowLayout(FlowLayout.LEFT));

        this.editButton = new JButton();
        this.editButton.setFocusPainted(false);
        this.editButton.setBorderPainted(false);
        this.editButton.setContentAreaFilled(false);

        add(this.editButton);
        // In read-only mode the button has no listener but still shows the active or inactive
        // icon.
        if (!readOnly) {
            this.editButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showEditorDialog();
                }
            });
        }
        updateButtonAppearance();
    }

    public void addActionListener(ActionListener actionListener) {
        this.aListeners.add(actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        this.aListeners.remove(actionListener);
    }

    /**
     * Listeners are called in the order they were registered. Each one gets its own event with
     * this selector as the source and an empty command string.
     */
    private void fireActionPerformed() {
        for (int i = 0, n = this.aListeners.size(); i < n; i++) {
            this.aListeners.get(i).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
        }
    }

    /**
     * Returns a new list on every call, so callers can change it without touching the selector's
     * rules.
     */
    public List<ConditionalFormattingRule> getRules() {
        List<ConditionalFormattingRule> copy = new ArrayList<ConditionalFormattingRule>();
        for (int i = 0, n = this.rules.size(); i < n; i++) {
            copy.add(this.rules.get(i).copy());
        }
        return copy;
    }

    /**
     * A null list is treated as empty, which clears the rules and shows the inactive icon.
     */
    public void setRules(List<ConditionalFormattingRule> newRules) {
        this.rules.clear();
        if (newRules != null) {
            for (int i = 0, n = newRules.size(); i < n; i++) {
                this.rules.add(newRules.get(i).copy());
            }
        }
        this.active = !this.rules.isEmpty();
        updateButtonAppearance();
    }

    private void showEditorDialog() {
        // The top-level ancestor may be any window, such as a Frame or a JDialog.
        Window parentFrame = SwingUtilities.getWindowAncestor(this);
        // The stored list is passed straight in. The dialog copies each rule before building its
        // rows.
        ConditionalFormatEditorDialog dialog = new ConditionalFormatEditorDialog(parentFrame, this.rules);
        // Since the dialog is modal, this call returns only after it closes, so isConfirmed can be
        // read right after.
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            setRules(dialog.getRules());
            fireActionPerformed();
        }
    }

    private void updateButtonAppearance() {
        if (this.active) {
            this.editButton.setIcon(ACTIVE_ICON);
        } else {
            this.editButton.setIcon(INACTIVE_ICON);
        }
        this.editButton.repaint();
    }
}
