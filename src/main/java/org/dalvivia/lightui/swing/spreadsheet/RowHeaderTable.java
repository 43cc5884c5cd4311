package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetRow;

/**
 * Fixed-width row-number column that shares the main table's selection model, so selecting here
 * selects the same rows there.
 */
class RowHeaderTable extends JTable {

    private static final int ROW_HEADER_WIDTH = 70;

    private final RowResizer rowResizer;

    public RowHeaderTable(JTable mainTable, SheetTableModel mainModel, Sheet sheet) {
        // The row count is taken once at construction. Rows added to the main model later are not
        // reflected here.
        super(new RowHeaderTableModel(mainModel.getRowCount()));

        this.setShowGrid(true);
        this.setGridColor(Color.LIGHT_GRAY);
        this.setIntercellSpacing(new Dimension(1, 1));
        this.setFocusable(false);
        this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        this.setSelectionModel(mainTable.getSelectionModel());

        TableColumn column = this.getColumnModel().getColumn(0);
        column.setPreferredWidth(ROW_HEADER_WIDTH);
        column.setMinWidth(ROW_HEADER_WIDTH);
        column.setMaxWidth(ROW_HEADER_WIDTH);

        // Sync initial row heights
        this.setRowHeight(mainTable.getRowHeight());
        int numRows = mainTable.getRowCount();
        for (int r = 0; r < numRows; r++) {
            SheetRow sheetRow = sheet.getRow(r);
            if (sheetRow != null) {
                int height = sheetRow.getHeight();
                // 24 is the default row height
                if (height != 24) {
                    mainTable.setRowHeight(r, height);
                    this.setRowHeight(r, height);
                }
            }
        }

        DefaultTableCellRenderer renderer = new RowHeaderCellRenderer(mainTable);
        this.setDefaultRenderer(Object.class, renderer);

        rowResizer = new RowResizer(mainTable, this, sheet);

        this.addMouseListener(rowResizer);
        this.addMouseMotionListener(rowResizer);
    }

    /**
     * Overriding processMouseEvent allows us to inspect events *before* the
     * JTable's base class has a chance to "swallow" them (e.g., by selecting a row).
     */
    @Override
    protected void processMouseEvent(MouseEvent e) {
        // If we are already resizing, or if the mouse is over the resize zone,
        // pass the event *only* to the resizer and not to the JTable.
        if (rowResizer.isResizing() || rowResizer.isInResizeZone(e.getPoint())) {
            // Both press and release are passed to mousePressed, and release is then also passed
            // to mouseReleased. Events in the resize zone do not reach the table, so clicking the
            // edge does not change the selection.
            if (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_RELEASED) {
                rowResizer.mousePressed(e);
                if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                    rowResizer.mouseReleased(e);
                }
                return; // HALT the event from reaching JTable
            }
        }
        // Otherwise, pass the event to the JTable's base implementation
        super.processMouseEvent(e);
    }

    /**
     * Same logic for dragging. If we're resizing, capture the drag event.
     */
    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        // If we are in the middle of a resize drag, send it to the resizer
        // and not the JTable.
        if (e.getID() == MouseEvent.MOUSE_DRAGGED && rowResizer.isResizing()) {
            rowResizer.mouseDragged(e);
            return; // HALT the event
        }
        // Otherwise, pass it to the JTable
        super.processMouseMotionEvent(e);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        Dimension pref = super.getPreferredScrollableViewportSize();
        // The viewport width is pinned to the column width so the row header does not take extra
        // space.
        pref.width = ROW_HEADER_WIDTH;
        return pref;
    }
}
