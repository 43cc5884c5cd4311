/*
 * The rows in rowPanels decide the order of the rules. Adding, deleting and moving a row change
 * that list, and rebuildRulesPanel then redraws the whole grid from it. Each RuleRowPanel reads
 * its rule once when built and is read back only through toRule, which creates new rule objects.
 * OK validates every row, then stores the new rules and sets confirmed before disposing, while
 * Cancel only disposes. Because the dialog is modal, a caller's setVisible(true) returns after it
 * closes, and the caller then checks isConfirmed before reading getRules.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import org.dalvivia.lightui.spreadsheet.ConditionOperator;
import org.dalvivia.lightui.spreadsheet.ConditionalFormattingRule;
import org.dalvivia.lightui.swing.icon.DefaultIcon;

/**
 * Modal dialog that lets the user edit a list of {@link ConditionalFormattingRule}: each rule is
 * shown as a row with its condition, its format and a Delete button, and rules can be reordered
 * with the up/down arrows.
 */
public class ConditionalFormatEditorDialog extends JDialog {

    /**
     * Grid that is emptied and refilled by rebuildRulesPanel. Rows must be added through
     * rowPanels, never straight into this panel, or the next rebuild drops them.
     */
    private final JPanel rulesPanel;
    /**
     * The order of this list is the order of the rules returned on OK.
     */
    private final List<RuleRowPanel> rowPanels = new ArrayList<RuleRowPanel>();

    /**
     * Stays false after Cancel or after closing the window, so callers must not use getRules
     * unless this is true.
     */
    private boolean confirmed = false;
    /**
     * Replaced only in onOk, after every row passes validation. Otherwise it is the empty list
     * created here.
     */
    private List<ConditionalFormattingRule> resultRules = new ArrayList<ConditionalFormattingRule>();

    /**
     * A null or empty initialRules gives one default row, so the dialog never opens with no rows.
     * Each given rule goes through copy() before its row reads it, and rows never write back to
     * the rules they read.
     */
    public ConditionalFormatEditorDialog(Window parent, List<ConditionalFormattingRule> initialRules) {
        super(parent, "Formatage conditionnel", Dialog.DEFAULT_MODALITY_TYPE);
        setLayout(new BorderLayout());

        this.rulesPanel = new JPanel(new GridBagLayout());
        JScrollPane scroll = new JScrollPane(this.rulesPanel);
        // Fixes the preferred viewport size, so pack() sizes the dialog around it however many
        // rows there are. Longer lists scroll.
        scroll.setPreferredSize(new Dimension(720, 360));
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        add(scroll, BorderLayout.CENTER);

        if (initialRules == null || initialRules.isEmpty()) {
            this.rowPanels.add(new RuleRowPanel(createDefaultRule()));
        } else {
            for (int i = 0, n = initialRules.size(); i < n; i++) {
                this.rowPanels.add(new RuleRowPanel(initialRules.get(i).copy()));
            }
        }

        JPanel addPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton addRuleButton = new JButton("Ajouter une règle");
        addRuleButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // New rules are appended at the end. The rebuild is needed to show the new row and
                // to enable the down arrow on the row that was last before it.
                rowPanels.add(new RuleRowPanel(createDefaultRule()));
                rebuildRulesPanel();
            }
        });
        addPanel.add(addRuleButton);
        add(addPanel, BorderLayout.NORTH);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Annuler");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        add(buttonPanel, BorderLayout.SOUTH);

        // The rows must be laid out before pack() so that the packed size includes them.
        rebuildRulesPanel();
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Works in two passes. The first stops at the first row with an error and reports it with a
     * 1-based number, so a problem in the second row reads "Règle 2". The dialog then stays open
     * and nothing is stored.
     */
    private void onOk() {
        for (int i = 0, n = this.rowPanels.size(); i < n; i++) {
            String error = this.rowPanels.get(i).getValidationError();
            if (error != null) {
                JOptionPane.showMessageDialog(this, "Règle " + (i + 1) + " : " + error, "Validation", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        // This runs only once all rows are valid, so resultRules never holds a partial list.
        List<ConditionalFormattingRule> rules = new ArrayList<ConditionalFormattingRule>();
        for (int i = 0, n = this.rowPanels.size(); i < n; i++) {
            rules.add(this.rowPanels.get(i).toRule());
        }
        this.resultRules = rules;
        this.confirmed = true;
        dispose();
    }

    /**
     * Accepts any text that BigDecimal can parse after trimming and after turning commas into
     * dots. Null and blank text are rejected.
     */
    private static boolean isNumeric(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        try {
            // A decimal comma works: " 1,5 " becomes "1.5" and is accepted. "1,000.5" becomes
            // "1.000.5" and fails. Exponent forms such as "1e3" are accepted.
            new BigDecimal(trimmed.replace(',', '.'));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Lays rows and separators in one column, each at the next gridy. With 3 rows, the rows go at
     * gridy 0, 2 and 4, the separators at 1 and 3, and the filler at 5. With no rows, a hint label
     * takes gridy 0.
     */
    private void rebuildRulesPanel() {
        this.rulesPanel.removeAll();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(4, 4, 4, 4);
        int count = this.rowPanels.size();
        if (count == 0) {
            JLabel emptyLabel = new JLabel("Aucune règle. Cliquez sur « Ajouter une règle ».");
            this.rulesPanel.add(emptyLabel, gbc);
        } else {
            for (int i = 0; i < count; i++) {
                RuleRowPanel row = this.rowPanels.get(i);
                // The first row cannot move up and the last row cannot move down. A single row
                // gets both arrows disabled.
                row.setMoveButtonsState(i > 0, i < count - 1);
                this.rulesPanel.add(row, gbc);
                gbc.gridy++;
                if (i < count - 1) {
                    this.rulesPanel.add(new JSeparator(SwingConstants.HORIZONTAL), gbc);
                    gbc.gridy++;
                }
            }
        }

        // filler that pushes the rows to the top
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        this.rulesPanel.add(new JPanel(), gbc);

        // revalidate is needed after removeAll and add so the layout is computed again. repaint
        // clears the rows that were removed.
        this.rulesPanel.revalidate();
        this.rulesPanel.repaint();
    }

    /**
     * Uses whatever values the no-argument ConditionalFormattingRule constructor sets.
     */
    private ConditionalFormattingRule createDefaultRule() {
        return new ConditionalFormattingRule();
    }

    /**
     * Moves a row by delta positions and ignores moves out of range. For example, with 3 rows,
     * moving index 1 by -1 removes it and inserts it at 0. Moving index 2 by +1 gives newIndex 3,
     * which is out of range, so nothing changes. A panel no longer in the list gives index -1 and
     * is ignored.
     */
    private void moveRow(RuleRowPanel panel, int delta) {
        int index = this.rowPanels.indexOf(panel);
        int newIndex = index + delta;
        if (index < 0 || newIndex < 0 || newIndex >= this.rowPanels.size()) {
            return;
        }
        this.rowPanels.remove(index);
        this.rowPanels.add(newIndex, panel);
        rebuildRulesPanel();
    }

    public boolean isConfirmed() {
        return this.confirmed;
    }

    public List<ConditionalFormattingRule> getRules() {
        return this.resultRules;
    }

    /**
     * One rule shown as two lines stacked top to bottom: the condition with the move and delete
     * buttons, then the format controls.
     */
    private class RuleRowPanel extends JPanel {

        private final JTextField testCellField;
        private final JComboBox<ConditionOperator> operatorCombo;
        private final JTextField value1Field;
        private final JTextField value2Field;
        private final ButtonColor textColorButton;
        private final JSpinner fontSizeSpinner;
        private final ButtonColor backgroundColorButton;
        private final JToggleButton boldButton;
        private final JToggleButton italicButton;
        private final JButton upButton;
        private final JButton downButton;

        RuleRowPanel(ConditionalFormattingRule rule) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));

            JPanel conditionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
            conditionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            conditionPanel.add(createRightLabel("Si la valeur de la cellule"));

            this.testCellField = new JTextField(rule.getTestCellRef(), 4);
            this.testCellField.setToolTipText("Cellule sur laquelle porte le test (ex. : B2). Laisser vide pour tester la cellule elle-même.");
            conditionPanel.add(this.testCellField);

            this.operatorCombo = new JComboBox<ConditionOperator>(ConditionOperator.values());
            this.operatorCombo.setSelectedItem(rule.getOperator());
            conditionPanel.add(this.operatorCombo);

            this.value1Field = new JTextField(rule.getValue1(), 8);
            conditionPanel.add(this.value1Field);
            conditionPanel.add(createRightLabel("et"));
            this.value2Field = new JTextField(rule.getValue2(), 8);
            conditionPanel.add(this.value2Field);

            // Whether the arrows are enabled is set later by rebuildRulesPanel through
            // setMoveButtonsState, not here.
            this.upButton = new JButton(DefaultIcon.getIcon("#up"));
            this.upButton.setToolTipText("Monter");
            this.upButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    moveRow(RuleRowPanel.this, -1);
                }
            });
            conditionPanel.add(this.upButton);

            this.downButton = new JButton(DefaultIcon.getIcon("#down"));
            this.downButton.setToolTipText("Descendre");
            this.downButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    moveRow(RuleRowPanel.this, 1);
                }
            });
            conditionPanel.add(this.downButton);

            JButton removeButton = new JButton("Supprimer");
            removeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Removes this row from the list by identity. The rebuild then drops it from
                    // the grid and updates the arrows on the remaining rows.
                    rowPanels.remove(RuleRowPanel.this);
                    rebuildRulesPanel();
                }
            });
            conditionPanel.add(removeButton);

            JPanel formatPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
            formatPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            formatPanel.add(createRightLabel("Texte"));
            this.textColorButton = new ButtonColor(false);
            this.textColorButton.setColor(rule.getTextColor());
            formatPanel.add(this.textColorButton);
            formatPanel.add(createRightLabel("Fond"));
            this.backgroundColorButton = new ButtonColor(false);
            this.backgroundColorButton.setColor(rule.getBackgroundColor());
            formatPanel.add(this.backgroundColorButton);
            formatPanel.add(createRightLabel("Taille"));
            // The model range is 1 to 200. SpinnerNumberModel throws IllegalArgumentException if
            // the rule's font size is outside that range.
            this.fontSizeSpinner = new JSpinner(new SpinnerNumberModel(rule.getFontSize(), 1, 200, 1));
            formatPanel.add(this.fontSizeSpinner);
            this.boldButton = new JToggleButton("B");
            this.boldButton.setFont(this.boldButton.getFont().deriveFont(Font.BOLD));
            this.boldButton.setSelected(rule.isBold());
            formatPanel.add(this.boldButton);
            this.italicButton = new JToggleButton("I");
            this.italicButton.setFont(this.italicButton.getFont().deriveFont(Font.ITALIC));
            this.italicButton.setSelected(rule.isItalic());
            formatPanel.add(this.italicButton);

            add(conditionPanel);
            add(formatPanel);

            // The listener is added once every field exists. The direct call then matches the
            // enabled fields to the initial operator.
            this.operatorCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    updateValueFieldsState();
                }
            });
            updateValueFieldsState();
        }

        void setMoveButtonsState(boolean canMoveUp, boolean canMoveDown) {
            this.upButton.setEnabled(canMoveUp);
            this.downButton.setEnabled(canMoveDown);
        }

        /**
         * Checks this row and returns an error message describing the first problem found, or
         * {@code null} if it is OK. The tested cell, if given, must be a valid reference, and a
         * numeric rule needs the value(s) it compares with to be numbers.
         */
        String getValidationError() {
            // Trimmed only for this check, and an empty reference is allowed. toRule stores the
            // field text as typed.
            String testCellRef = this.testCellField.getText().trim();
            if (!testCellRef.isEmpty() && !ConditionalFormattingRule.isValidCellRef(testCellRef)) {
                return "la cellule testée « " + testCellRef + " » n'est pas une référence valide (ex. : B2).";
            }
            // Value fields are checked only for numeric operators that use them. Other operators
            // accept any text, including empty text.
            ConditionOperator op = (ConditionOperator) this.operatorCombo.getSelectedItem();
            if (op.isNumeric() && op.needsFirstValue() && !isNumeric(this.value1Field.getText())) {
                return "l'opérateur « " + op.getLabel() + " » nécessite une valeur numérique.";
            }
            if (op.isNumeric() && op.needsSecondValue() && !isNumeric(this.value2Field.getText())) {
                return "l'opérateur « " + op.getLabel() + " » nécessite une seconde valeur numérique.";
            }
            return null;
        }

        private JLabel createRightLabel(String text) {
            JLabel label = new JLabel(text);
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            return label;
        }

        /**
         * Disabling a field keeps its text, and toRule still copies that text into the rule.
         */
        private void updateValueFieldsState() {
            ConditionOperator op = (ConditionOperator) this.operatorCombo.getSelectedItem();
            this.value1Field.setEnabled(op.needsFirstValue());
            this.value2Field.setEnabled(op.needsSecondValue());
        }

        ConditionalFormattingRule toRule() {
            ConditionalFormattingRule rule = new ConditionalFormattingRule();
            rule.setOperator((ConditionOperator) this.operatorCombo.getSelectedItem());
            rule.setTestCellRef(this.testCellField.getText());
            rule.setValue1(this.value1Field.getText());
            rule.setValue2(this.value2Field.getText());
            rule.setTextColor(this.textColorButton.getColor());
            rule.setBackgroundColor(this.backgroundColorButton.getColor());
            // The spinner value comes back as a Number, so it is read through intValue().
            rule.setFontSize(((Number) this.fontSizeSpinner.getValue()).intValue());
            rule.setBold(this.boldButton.isSelected());
            rule.setItalic(this.italicButton.isSelected());
            return rule;
        }
    }
}
