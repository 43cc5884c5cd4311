/*
 * Renders row header cells as bold, centered, opaque labels whose colors follow the main table's
 * row selection. A selected row gets the selection highlight color with white text. Any other row
 * gets the main header's background with dark gray text. Each cell also copies the main table
 * header's border, so row and column headers look alike.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class RowHeaderCellRenderer extends DefaultTableCellRenderer {

    private final JTable mainTable;
    private static final Color HIGHLIGHT_COLOR = LightSpreadsheetTab.SELECTION_BORDER_COLOR;

    public RowHeaderCellRenderer(JTable mainTable) {
        this.mainTable = mainTable;
        this.setHorizontalAlignment(SwingConstants.CENTER);
        this.setFont(this.getFont().deriveFont(Font.BOLD));
        this.setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                row, column);

        // Check if the main table's row is selected
        int[] selectedRows = mainTable.getSelectedRows();
        // Selection is read from the main table rather than the isSelected argument, and a row is
        // highlighted if it appears anywhere among that table's selected rows.
        boolean isRowSelected = false;
        for (int i = 0; i < selectedRows.length; i++) {
            if (selectedRows[i] == row) {
                isRowSelected = true;
                break;
            }
        }

        if (isRowSelected) {
            comp.setBackground(HIGHLIGHT_COLOR);
            comp.setForeground(Color.WHITE);
        } else {
            comp.setBackground(mainTable.getTableHeader().getBackground());
            comp.setForeground(Color.DARK_GRAY);
        }

        // Match the border of the main table header
        if (comp instanceof JLabel) {
            JLabel label = (JLabel) comp;
            label.setBorder(mainTable.getTableHeader().getBorder());
        }

        return comp;
    }
}
