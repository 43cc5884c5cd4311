package org.dordanex.ui.table;

import javax.swing.JComponent;
import javax.swing.JTable;

public class TableCellRendererUtils {

    /**
     * Give a rendering component the colours of the table: its selection colours if the cell is
     * selected, its own colours otherwise.
     * 
     * @param comp the rendering component.
     * @param table the table.
     * @param isSelected whether the cell is selected.
     */
    public static void setColors(final JComponent comp, final JTable table, final boolean isSelected) {
        if (isSelected) {
            comp.setBackground(table.getSelectionBackground());
            comp.setForeground(table.getSelectionForeground());
        } else {
            comp.setBackground(table.getBackground());
            comp.setForeground(table.getForeground());
        }
    }
}
