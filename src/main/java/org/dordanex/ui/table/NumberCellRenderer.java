/*
 * Default UI-resource table cell renderer whose only change is right-aligned text.
 */
package org.dordanex.ui.table;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class NumberCellRenderer extends DefaultTableCellRenderer.UIResource {
	
	public NumberCellRenderer() {
		setHorizontalAlignment(SwingConstants.RIGHT);
	}
	
}
