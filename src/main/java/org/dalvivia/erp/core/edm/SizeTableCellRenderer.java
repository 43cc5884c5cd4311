/*
 * Renders a file size column, right-aligned in grey, using the shared selection, hover and white
 * backgrounds.
 */
package org.dalvivia.erp.core.edm;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class SizeTableCellRenderer extends DefaultTableCellRenderer {

    AttachmentListView view;

    SizeTableCellRenderer(AttachmentListView view) {
        this.view = view;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, final int row, int column) {

        // The cast requires an Integer; any other value type throws ClassCastException.
        int size = ((Integer) value);
        if (size == 0) {
            // A size of zero shows an empty cell instead of "0 o".
            value = "";
        } else if (size < 1024) {
            value = size + " o";
        } else {
            // Integer division truncates: 1023 shows "1023 o", 1536 shows "1 Ko" and 2047 shows "1
            // Ko".
            value = (size / 1024) + " Ko";
        }

        // Set on every call because this renderer instance is reused for every cell it paints.
        setHorizontalAlignment(SwingConstants.RIGHT);
        Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        component.setForeground(AttachmentListView.GREY_COLOR);

        if (isSelected) {
            component.setBackground(AttachmentListView.SELECTION_COLOR);
        } else if (view.getRollOverRowIndex() == row) {
            component.setBackground(AttachmentListView.HOVER_COLOR);
        } else {
            component.setBackground(Color.WHITE);
        }

        return component;
    }
}
