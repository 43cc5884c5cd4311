/*
 * Cell renderer that also offers a second way to build a cell's component, taking the same
 * arguments as the standard method.
 */
package org.dordanex.ui.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * alternate version of TableCellRenderer
 */
public interface IAlternateTableCellRenderer extends TableCellRenderer {

	Component getAlternateTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column);
}
