package org.dordanex.ui.table;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * Helpers for table cell renderers.
 */
public class TableCellRendererUtils {

	/**
	 * Only static helpers; no instances.
	 */
	private TableCellRendererUtils() {
	}

	/**
	 * Give <code>c</code> the colours of a cell of <code>table</code>, selected or not.
	 */
	public static void setColors(JComponent c, JTable table, boolean isSelected) {
		if (isSelected) {
			c.setBackground(table.getSelectionBackground());
			c.setForeground(table.getSelectionForeground());
		} else {
			c.setBackground(table.getBackground());
			c.setForeground(table.getForeground());
		}
		// The font is taken from the table too, selected or not.
		c.setFont(table.getFont());
	}
}
