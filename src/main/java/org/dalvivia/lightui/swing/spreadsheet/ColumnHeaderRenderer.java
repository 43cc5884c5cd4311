/*
 * Renders column header cells centered with a light gray rule on their bottom and right edges. A
 * header is painted in the selection color with white text when its column is selected in the main
 * table given at construction.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

class ColumnHeaderRenderer extends DefaultTableCellRenderer {

    private final JTable mainTable;

    public ColumnHeaderRenderer(JTable mainTable) {
        super();
        this.mainTable = mainTable;
        setHorizontalAlignment(SwingConstants.CENTER);
        setMinimumSize(new Dimension(30, 20));
        setPreferredSize(new Dimension(30, 20));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, final int row, final int col) {

        Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

        setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, Color.LIGHT_GRAY));

        // The selection is read from mainTable, not from the table argument. getSelectedColumns
        // returns view indices, which are compared with the header's col. For example, with
        // columns 1 and 3 selected, only the headers at col 1 and 3 are highlighted.
        int[] selectedColumns = mainTable.getSelectedColumns();
        boolean isColumnSelected = false;
        for (int i = 0; i < selectedColumns.length; i++) {
            if (selectedColumns[i] == col) {
                isColumnSelected = true;
                break;
            }
        }

        // These colors replace the ones super chose from isSelected, so highlighting follows only
        // the main table's column selection.
        if (isColumnSelected) {
            comp.setBackground(LightSpreadsheetTab.SELECTION_BORDER_COLOR);
            comp.setForeground(Color.WHITE);
        } else {
            comp.setBackground(mainTable.getTableHeader().getBackground());
            comp.setForeground(Color.DARK_GRAY);
        }

        return comp;
    }

}
