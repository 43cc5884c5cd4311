/*
 * Shows a non-modal dialog that searches the cells of a sheet's grid and, unless the sheet is in
 * VIEWER mode, replaces text in them. Cell text comes from the table model, and a match is a
 * substring test that can ignore case through the checkbox. findNext walks the grid row by row
 * from the cell after the lead selection, wrapping around, and selects the first hit.
 * replaceCurrent and replaceAll write through applyCellValue and register the returned edits on
 * the tab for undo, then refresh it and notify sheet listeners. replaceAll groups its edits into
 * one compound edit. Locked cells and cells with a non-blank formula are never changed.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetCell;

/**
 * Boîte de dialogue non modale de recherche et remplacement dans la grille d'une feuille.
 */
@SuppressWarnings("serial")
public class FindReplaceDialog extends JDialog {

    /**
     * Receives undoable edits, refresh and change notifications; the table and model are read from
     * it once, at construction.
     */
    private final LightSpreadsheetTab tab;
    private final JTable table;
    private final SheetTableModel tableModel;

    private final JTextField searchField = new JTextField(20);
    private final JTextField replaceField = new JTextField(20);
    private final JCheckBox caseSensitiveCheckBox = new JCheckBox("Respecter la casse");
    /**
     * The single space keeps the status row from collapsing in the layout when no message is
     * shown, and messages are reset to it after a successful search.
     */
    private final JLabel statusLabel = new JLabel(" ");

    public FindReplaceDialog(final Window owner, final LightSpreadsheetTab tab) {
        super(owner, "Rechercher / Remplacer", Dialog.ModalityType.MODELESS);
        this.tab = tab;
        this.table = tab.getTable();
        this.tableModel = tab.getTableModel();

        // Le remplacement n'est pas proposé en mode VIEWER.
        final boolean allowReplace = (tab.getSheet().getMode() != Sheet.OperationMode.VIEWER);

        final JPanel content = new JPanel(new GridBagLayout());
        final GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 6, 4, 6);
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        content.add(new JLabel("Rechercher :"), c);

        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        content.add(this.searchField, c);

        final JButton findNextButton = new JButton("Suivant");
        c.gridx = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0;
        content.add(findNextButton, c);

        // Both replace buttons are created even when they are not added, so the listener wiring
        // below runs the same way in every mode.
        final JButton replaceButton = new JButton("Remplacer");
        final JButton replaceAllButton = new JButton("Remplacer tout");
        if (allowReplace) {
            c.gridx = 0;
            c.gridy++;
            c.fill = GridBagConstraints.NONE;
            content.add(new JLabel("Remplacer par :"), c);

            c.gridx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            content.add(this.replaceField, c);

            c.gridx = 2;
            c.weightx = 0;
            content.add(replaceButton, c);

            // Replace all sits on its own row, under Replace, in the third column.
            c.gridx = 2;
            c.gridy++;
            content.add(replaceAllButton, c);

            // la case à cocher occupe les deux colonnes de gauche
            c.gridx = 0;
            // gridy is still the Replace all row, so the checkbox shares that row across columns 0
            // and 1.
            c.gridwidth = 2;
        } else {
            // Without replace controls, the checkbox goes on the row just below the search field.
            c.gridx = 0;
            c.gridy++;
            c.gridwidth = 2;
        }

        c.fill = GridBagConstraints.NONE;
        content.add(this.caseSensitiveCheckBox, c);

        // The status label takes the last row and spans all three columns.
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        content.add(this.statusLabel, c);

        setContentPane(content);

        // actions
        findNextButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                findNext();
            }
        });
        this.searchField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                findNext();
            }
        });
        // Enter in the replacement field only searches; it does not replace.
        this.replaceField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                findNext();
            }
        });
        replaceButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                replaceCurrent();
            }
        });
        replaceAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                replaceAll();
            }
        });

        // raccourcis (F3 = suivant, Échap = fermer)
        final JComponent rootPane = getRootPane();
        // Binding on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes F3 and Escape
        // work whichever control in the dialog has the focus.
        rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "lightui-find-next");
        rootPane.getActionMap().put("lightui-find-next", new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                findNext();
            }
        });
        rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "lightui-close");
        rootPane.getActionMap().put("lightui-close", new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Escape hides the dialog instead of disposing it, so open() can show it again
                // with the fields still filled.
                setVisible(false);
            }
        });

        // Packing after the content pane is set sizes the window to the grid of controls before it
        // is centred on the owner.
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Affiche la boîte de dialogue et donne le focus au champ de recherche.
     */
    public void open() {
        setVisible(true);
        toFront();
        // Any earlier message is cleared, and the whole previous search text is selected so that
        // typing replaces it.
        this.statusLabel.setText(" ");
        this.searchField.requestFocusInWindow();
        this.searchField.selectAll();
    }

    /**
     * Indique si un texte à recherche est saisi.
     * 
     * @return <code>true</code> si le champ de recherche contient du texte.
     */
    public boolean hasSearchText() {
        // Text made only of spaces counts as search text.
        return !this.searchField.getText().isEmpty();
    }

    /**
     * Recherche la cellule suivante contenant le texte. Le cycle reprend au début de la feuille
     * lorsque la fin est atteinte.
     * 
     * @return <code>true</code>si une cellule correspondante a été trouvée et sélectionnée.
     */
    public boolean findNext() {
        final String search = this.searchField.getText();
        if (search.isEmpty()) {
            this.statusLabel.setText("Saisissez un texte à rechercher.");
            return false;
        }

        final int rowCount = this.table.getRowCount();
        final int colCount = this.table.getColumnCount();
        // An empty grid returns false without a beep or a message.
        if (rowCount == 0 || colCount == 0) {
            return false;
        }
        // Cells are numbered row by row, so with 10 rows and 5 columns the linear index runs from
        // 0 to 49.
        final int total = rowCount * colCount;

        // cellule courante (sélection de cellule principale de la JTable)
        final int startRow = this.table.getSelectionModel().getLeadSelectionIndex();
        final int startCol = this.table.getColumnModel().getSelectionModel().getLeadSelectionIndex();
        int index;
        // Starts one past the lead cell. With 5 columns and 50 cells, lead (2,4) gives
        // (2*5+4+1)%50 = 15, which is row 3, column 0. Lead (9,4) gives 50%50 = 0 and wraps to the
        // top. With no valid lead cell, the search starts at (0,0).
        if (startRow >= 0 && startCol >= 0 && startRow < rowCount && startCol < colCount) {
            index = (startRow * colCount + startCol + 1) % total;
        } else {
            index = 0;
        }

        // The loop visits each cell once and tests the starting lead cell last, so a single
        // matching cell is found again on a later call.
        for (int i = 0; i < total; i++) {
            final int r = index / colCount;
            final int c = index % colCount;
            if (matches(getCellText(r, c), search)) {
                // Moving the lead selection to the hit makes the next call continue after this
                // cell.
                this.table.changeSelection(r, c, false, false);
                this.statusLabel.setText(" ");
                return true;
            }
            index = (index + 1) % total;
        }
        Toolkit.getDefaultToolkit().beep();
        this.statusLabel.setText("Aucun résultat pour \"" + search + "\".");
        return false;
    }

    /**
     * Remplace les occurrences dans la cellule active puis passe à la suivante.<br>
     * Les cellules verrouillées et les cellules contenant une formule ne sont pas modifiées.
     */
    private void replaceCurrent() {
        final String search = this.searchField.getText();
        if (search.isEmpty()) {
            this.statusLabel.setText("Saisissez un texte à rechercher.");
            return;
        }
        // Acts on the lead cell only. When that cell does not match, or no cell is selected,
        // nothing is replaced and only the search below runs, so the first click finds a match and
        // the next one replaces it.
        final int r = this.table.getSelectionModel().getLeadSelectionIndex();
        final int c = this.table.getColumnModel().getSelectionModel().getLeadSelectionIndex();
        if (r >= 0 && c >= 0 && r < this.table.getRowCount() && c < this.table.getColumnCount()) {
            final String text = getCellText(r, c);
            if (matches(text, search)) {
                if (!isReplaceable(r, c)) {
                    this.statusLabel.setText("Cellule verrouillée ou contenant une formule, non remplacée.");
                } else {
                    final CellEditEdit edit = this.tableModel.applyCellValue(replaceOccurrences(text, search, this.replaceField.getText()), r, c);
                    // A null edit means the model recorded no change; nothing is added to undo and
                    // the tab is not refreshed.
                    if (edit != null) {
                        this.tab.addUndoableEdit(edit);
                        this.tab.refresh();
                        this.tab.fireSheetChanged();
                    }
                }
            }
        }
        // Runs whether or not a replacement happened, including when the cell was refused.
        findNext();
    }

    /**
     * Remplace toutes les occurrences dans la feuille en une seule opération d'annulation.<br>
     * Les cellules verrouillées et les cellules contenant une formule sont ignorées.
     */
    private void replaceAll() {
        final String search = this.searchField.getText();
        if (search.isEmpty()) {
            this.statusLabel.setText("Saisissez un texte à rechercher.");
            return;
        }
        final String replacement = this.replaceField.getText();
        // Collecting every cell edit here lets a single undo revert the whole operation.
        final CompoundSpreadsheetEdit compound = new CompoundSpreadsheetEdit("Remplacer tout");
        int replaced = 0;
        int skipped = 0;
        final int rowCount = this.table.getRowCount();
        final int colCount = this.table.getColumnCount();
        // The scan covers the whole grid in row-major order and ignores the current selection.
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < colCount; c++) {
                final String text = getCellText(r, c);
                if (matches(text, search)) {
                    if (!isReplaceable(r, c)) {
                        // Counts matching cells that are locked or hold a formula; cells whose
                        // edit comes back null are counted in neither total.
                        skipped++;
                    } else {
                        final CellEditEdit edit = this.tableModel.applyCellValue(replaceOccurrences(text, search, replacement), r, c);
                        if (edit != null) {
                            compound.addEdit(edit);
                            replaced++;
                        }
                    }
                }
            }
        }

        // When no cell changed, nothing is registered for undo and listeners are not notified.
        if (!compound.isEmpty()) {
            this.tab.addUndoableEdit(compound);
            this.tab.refresh();
            this.tab.fireSheetChanged();
        }

        final StringBuilder status = new StringBuilder();
        // The plural is used only above one, so zero reads "0 remplacement effectué." With 3
        // replaced and 1 skipped, the label reads "3 remplacements effectués. 1 cellule ignorée
        // (verrouillée ou formule)."
        status.append(replaced).append(replaced > 1 ? " remplacements effectués." : " remplacement effectué.");
        if (skipped > 0) {
            status.append(' ').append(skipped).append(skipped > 1 ? " cellules ignorées" : " cellule ignorée").append(" (verrouillée ou formule).");
        }
        this.statusLabel.setText(status.toString());
    }

    /**
     * A null model value becomes the empty string, which matches always rejects.
     */
    private String getCellText(final int row, final int col) {
        final Object value = this.tableModel.getValueAt(row, col);
        return value == null ? "" : value.toString();
    }

    private boolean matches(final String text, final String search) {
        // Empty cells never match, so they are never selected or replaced.
        if (text.isEmpty()) {
            return false;
        }
        if (this.caseSensitiveCheckBox.isSelected()) {
            return text.contains(search);
        }
        // Case is ignored by lower-casing both strings with the default locale.
        return text.toLowerCase().contains(search.toLowerCase());
    }

    /**
     * A position with no SheetCell is reported as not replaceable. A formula made only of
     * whitespace counts as no formula.
     */
    private boolean isReplaceable(final int row, final int col) {
        final SheetCell cell = this.tableModel.getCellsAt(row, col);
        if (cell == null) {
            return false;
        }
        if (cell.isLocked()) {
            return false;
        }
        if (cell.getFormula() != null && !cell.getFormula().isBlank()) {
            return false;
        }
        return true;
    }

    /**
     * Remplace toutes les occurrences du texte cherché dans la chaîne donnée.
     * 
     * @param text la chaîne d'origine.
     * @param search le texte à rechercher.
     * @param replacement le texte de remplacement.
     * @return la chaîne résultante.
     */
    private String replaceOccurrences(final String text, final String search, final String replacement) {
        if (this.caseSensitiveCheckBox.isSelected()) {
            // String.replace substitutes every literal occurrence, from left to right, without
            // overlap.
            return text.replace(search, replacement);
        }
        // Matches are found in the lower-cased copies, but the slices are copied from the original
        // text, so unmatched characters keep their case. Example: "Abc abc", search "ABC",
        // replacement "x": a hit at 0 appends "x" and from becomes 3; a hit at 4 appends " x" and
        // from becomes 7; no further hit appends the empty tail, giving "x x".
        final String lowerText = text.toLowerCase();
        final String lowerSearch = search.toLowerCase();
        StringBuilder sb = new StringBuilder(text.length());
        int from = 0;
        while (true) {
            final int idx = lowerText.indexOf(lowerSearch, from);
            if (idx < 0) {
                sb.append(text, from, text.length());
                break;
            }
            sb.append(text, from, idx).append(replacement);
            // Advancing past the whole match means replaced text is never searched again.
            from = idx + search.length();
        }
        return sb.toString();
    }
}
