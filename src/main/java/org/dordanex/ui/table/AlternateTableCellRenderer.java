package org.dordanex.ui.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.dordanex.laf.LAFUtils;

/**
 * Wraps the renderer of a column so that every other row gets the alternate background. A wrapped
 * renderer that is itself an {@link IAlternateTableCellRenderer} renders these rows its own way.
 */
public class AlternateTableCellRenderer implements IAlternateTableCellRenderer {

    /**
     * Used when the look and feel defines no alternate row colour.
     */
    private static final Color DEFAULT_ALTERNATE_COLOR = new Color(242, 245, 250);

    /**
     * Wrap the renderer of the column, or the default renderer of the table if the column has
     * none.
     * 
     * @param col the column.
     */
    public static void setRenderer(final TableColumn col) {
        final TableCellRenderer current = col.getCellRenderer();
        // Avoids wrapping twice. A null column renderer is wrapped too and means the table's
        // default one.
        if (!(current instanceof AlternateTableCellRenderer)) {
            col.setCellRenderer(new AlternateTableCellRenderer(current));
        }
    }

    public static Color getAlternateColor() {
        final Color c = UIManager.getColor(LAFUtils.TABLE_ALTERNATE_ROW_COLOR);
        return c == null ? DEFAULT_ALTERNATE_COLOR : c;
    }

    /**
     * <code>null</code> to use the default renderer of the table for the class of the column.
     */
    private final TableCellRenderer renderer;

    public AlternateTableCellRenderer(final TableCellRenderer renderer) {
        this.renderer = renderer;
    }

    private TableCellRenderer getRenderer(final JTable table, final int column) {
        if (this.renderer != null) {
            return this.renderer;
        }
        // Looked up at each call, so later changes to the table's default renderers are followed.
        return table.getDefaultRenderer(table.getColumnClass(column));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Rows 1, 3, 5… are alternate; row 0 has the normal background.
        if (row % 2 == 1) {
            return getAlternateTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
        final Component comp = getRenderer(table, column).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Selected rows keep the selection background set by the wrapped renderer.
        if (!isSelected) {
            // renderers like DefaultTableCellRenderer keep the last background set
            comp.setBackground(table.getBackground());
        }
        return comp;
    }

    @Override
    public Component getAlternateTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        final TableCellRenderer r = getRenderer(table, column);
        // That renderer chooses its own alternate look, colour included.
        if (r instanceof IAlternateTableCellRenderer) {
            return ((IAlternateTableCellRenderer) r).getAlternateTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
        final Component comp = r.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (!isSelected) {
            comp.setBackground(getAlternateColor());
        }
        return comp;
    }
}
