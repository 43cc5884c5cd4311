package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetCell;
import org.dalvivia.lightui.spreadsheet.SheetRow;

/**
 * Éditeur de cellule propre à la JTable composant la grille de la feuille de calcul.<br>
 * Il étend l'éditeur par défaut ({@link DefaultCellEditor}) afin d'afficher le contenu à éditer
 * obtenu par {@link SheetTableModel#getCellEditValue(int, int)}.<br>
 * La cellule en cours d'édition est affichée avec ses couleurs (arrière-plan, texte) et son style
 * (gras, italique) courants.
 */
class FormulaCellEditor extends DefaultCellEditor {

    private final SheetTableModel tableModel;
    private final Sheet sheet;

    /**
     * The single text field is reused for every cell edited.
     */
    public FormulaCellEditor(final SheetTableModel tableModel, final Sheet sheet) {
        super(new JTextField());
        this.tableModel = tableModel;
        this.sheet = sheet;
    }

    @Override
    public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {
        // The value passed by the table is ignored; the text edited is the model's edit value for
        // this cell.
        final String editValue = this.tableModel.getCellEditValue(row, column);

        final Component comp = super.getTableCellEditorComponent(table, editValue, isSelected, row, column);

        // The cast holds because the editor was built on a JTextField.
        final JTextField textField = (JTextField) comp;
        Color bgColor = Color.WHITE;
        Color fgColor = Color.BLACK;
        int fontStyle = Font.PLAIN;
        // Without a row or cell the defaults apply: white background, black text, plain font.
        final SheetRow sheetRow = this.sheet.getRow(row);
        if (sheetRow != null) {
            final SheetCell cell = sheetRow.getCell(column);
            if (cell != null) {
                final Color cellBg = cell.getBackgroundColor();
                if (cellBg != null) {
                    bgColor = cellBg;
                }
                final Color cellFg = cell.getTextColor();
                if (cellFg != null) {
                    fgColor = cellFg;
                }
                if (cell.isBold()) {
                    fontStyle |= Font.BOLD;
                }
                if (cell.isItalic()) {
                    fontStyle |= Font.ITALIC;
                }
            }
        }
        textField.setBackground(bgColor);
        textField.setForeground(fgColor);
        textField.setCaretColor(fgColor);
        // Every property is set on each call and the style starts from PLAIN, so nothing carries
        // over from the previously edited cell.
        textField.setFont(textField.getFont().deriveFont(fontStyle));

        return textField;
    }
}
