/*
 * Renders a table cell's value as up to lineCount text lines, so each table row can keep one fixed
 * height however long the text is. The value's toString is wrapped to the column width, measured
 * with font metrics taken once from a default JLabel. No wrapped lines give a blank label and one
 * line gives a single label. Several lines give a panel laid out as a fixed grid of lineCount
 * rows.
 */
package org.dordanex.ui.table;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.dordanex.utils.StringUtils;

////////////////////////////////////////
//this renderer is useful if each jtable-row can be rendered with the same height
//and one would like to display an arbitrary number of text-lines into each jtable-row
////////////////////////////////////////
public class FixedLinesTableSetRenderer implements TableCellRenderer {
	/**
	 * Taken from a fresh JLabel's default font, not from the table's font.
	 */
	final FontMetrics fontMetrics;
	
	private int lineCount;
	
	public FixedLinesTableSetRenderer(int lineCount) {
		this.lineCount = lineCount;
		JLabel labelTmp = new JLabel("");
		fontMetrics = labelTmp.getFontMetrics(labelTmp.getFont());
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		try {
			String text = value.toString();
			List<String> strings = new ArrayList<>();
			// Column width less 5 pixels on each side; a width of 10 or less leaves strings empty
			// and the cell blank.
			int totalCellWidth = table.getColumnModel().getColumn(column).getWidth()-2*5;
			if (totalCellWidth > 0) {
				// Asking for one line more than is shown lets the check further down see whether
				// the text ran past the visible lines.
				StringUtils.wrapLineInto(text, strings, fontMetrics, totalCellWidth, lineCount+1);
			}
			if (strings.isEmpty()) {
				JLabel label = new JLabel("");
				label.setOpaque(true);
				TableCellRendererUtils.setColors(label, table, isSelected);
				return label;
			} else if (strings.size() == 1) {
				JLabel label = new JLabel(strings.get(0));
				label.setOpaque(true);
				TableCellRendererUtils.setColors(label, table, isSelected);
				return label;
			} else {
				JPanel p = new JPanel();
				p.setOpaque(true);
				p.setLayout(new GridLayout(lineCount, 1));
				
				int stringsToUse = Math.min(strings.size(), lineCount);
				JLabel lastLabel = null;
				for (int i = 0; i < stringsToUse; i++) {
					lastLabel = new JLabel(strings.get(i));
					lastLabel.setOpaque(false);
					TableCellRendererUtils.setColors(lastLabel, table, isSelected);
					p.add(lastLabel);
				}
				if (lastLabel != null && strings.size() > lineCount) {
					lastLabel.setText(lastLabel.getText() + " " + strings.get(strings.size()-1));
				}
				TableCellRendererUtils.setColors(p, table, isSelected);
				
				return p;
			}
		} catch(Exception e) {
			e.printStackTrace();
			// Any failure, such as a null value, is shown as the exception message in the cell and
			// is not passed on to the table.
			return new JLabel(e.getMessage());
		}
	}
}
