/*
 * A modal dialog that lets the user choose a sheet and cell range for a value list, or remove the
 * list. The caller builds it, shows it, and once it closes reads isConfirmed, isRemoved and
 * getRange: OK stores a validated range, "Supprimer la liste" sets both flags and leaves the range
 * empty, and Cancel or closing the window leaves confirmed false. The sheet combo starts with a
 * placeholder for the current sheet, followed by every other sheet of the spreadsheet by name.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.dalvivia.lightui.spreadsheet.CellValueList;
import org.dalvivia.lightui.spreadsheet.LightUISpreadsheet;
import org.dalvivia.lightui.spreadsheet.Sheet;

public class CellValueListDialog extends JDialog {

    /**
     * The placeholder entry stands for the sheet being edited, and onOk turns it into an empty
     * sheet name.
     */
    private static final String CURRENT_SHEET = "(feuille courante)";

    private final JComboBox<String> sheetCombo = new JComboBox<>();
    private final JTextField rangeField = new JTextField(12);

    /**
     * These stay false and empty until a button sets them, and the caller reads them after the
     * modal dialog returns.
     */
    private boolean confirmed;
    private boolean removed;
    private String range = "";

    public CellValueListDialog(Frame parent, Sheet currentSheet, CellValueList initialValueList) {
        super(parent, "Liste de valeurs", true);
        this.setLayout(new BorderLayout());

        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);

        // The current sheet is skipped by identity, so only the placeholder refers to it; a sheet
        // with no owning spreadsheet offers only the placeholder.
        this.sheetCombo.addItem(CURRENT_SHEET);
        LightUISpreadsheet spreadsheet = currentSheet.getSpreadsheet();
        if (spreadsheet != null) {
            List<Sheet> sheets = spreadsheet.getSheets();
            int sheetCount = sheets.size();
            for (int i = 0; i < sheetCount; i++) {
                Sheet sheet = sheets.get(i);
                if (sheet != currentSheet) {
                    this.sheetCombo.addItem(sheet.getName());
                }
            }
        }

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.EAST;
        contentPanel.add(createLabel("Feuille"), gbc);
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        contentPanel.add(this.sheetCombo, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        contentPanel.add(createLabel("Plage"), gbc);
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        contentPanel.add(this.rangeField, gbc);

        gbc.gridx = 1;
        gbc.gridy = 2;
        JLabel hintLabel = new JLabel("Exemple : A1:A20");
        hintLabel.setEnabled(false);
        contentPanel.add(hintLabel, gbc);

        this.add(contentPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton("OK");
        JButton removeButton = new JButton("Supprimer la liste");
        JButton cancelButton = new JButton("Annuler");

        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        });

        // Removal also counts as a confirmation, so a caller that checks isConfirmed first still
        // sees it; the range stays empty because only onOk sets it.
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                CellValueListDialog.this.removed = true;
                CellValueListDialog.this.confirmed = true;
                CellValueListDialog.this.dispose();
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                CellValueListDialog.this.dispose();
            }
        });

        buttonPanel.add(removeButton);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        this.add(buttonPanel, BorderLayout.SOUTH);

        // When the existing list names a sheet, that name is selected. A non-editable JComboBox
        // keeps its selection for a name not in its list, so a missing sheet, or the current
        // sheet's own name, leaves the placeholder selected.
        if (initialValueList != null && !initialValueList.isEmpty()) {
            String sheetName = initialValueList.getSheetName();
            if (!sheetName.isEmpty()) {
                this.sheetCombo.setSelectedItem(sheetName);
            }
            this.rangeField.setText(initialValueList.getCellRange());
        }

        // OK is the default button, so pressing Enter in the range field runs the onOk validation.
        this.getRootPane().setDefaultButton(okButton);
        this.pack();
        // The 320-pixel minimum width is applied after pack and keeps the packed height.
        this.setMinimumSize(new Dimension(320, this.getHeight()));
        this.setLocationRelativeTo(parent);
    }

    private static JLabel createLabel(String text) {
        JLabel label = new JLabel(text);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        return label;
    }

    /**
     * The trimmed range text is combined with the sheet name, which is empty for the placeholder,
     * through CellValueList.buildRange. If the result fails isValidRange, a warning appears and
     * the dialog stays open with nothing stored; only a valid range sets range and confirmed
     * before closing.
     */
    private void onOk() {
        String cellRange = this.rangeField.getText().trim();
        String sheetName = CURRENT_SHEET.equals(this.sheetCombo.getSelectedItem()) ? "" : (String) this.sheetCombo.getSelectedItem();
        String builtRange = CellValueList.buildRange(sheetName, cellRange);
        if (!CellValueList.isValidRange(builtRange)) {
            JOptionPane.showMessageDialog(CellValueListDialog.this, "Plage invalide, exemple attendu : A1:A20", "Liste de valeurs", JOptionPane.WARNING_MESSAGE);
            return;
        }
        this.range = builtRange;
        this.confirmed = true;
        this.dispose();
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isRemoved() {
        return this.removed;
    }

    public String getRange() {
        return this.range;
    }
}
