/*
 * Lets the user change a row's height by dragging near the bottom edge of that row in the
 * row-header table. Mouse moves switch the header cursor to a resize cursor inside that band. A
 * press there records the row, the press y and its height, drags apply that height plus the
 * vertical offset to both tables, and the release writes the final height into the sheet row,
 * creating it if absent.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetRow;

/**
 * Handles row resizing by dragging the row header border.
 */
public class RowResizer extends MouseAdapter {
    /**
     * Half-height in pixels of the band around a row's bottom edge that counts as its border.
     */
    private static final int RESIZE_ZONE = 5; // pixels
    /**
     * Dragging above this height clamps it instead of shrinking the row further or making it
     * negative.
     */
    private static final int MIN_ROW_HEIGHT = 10;

    private final JTable mainTable;
    private final JTable rowHeaderTable;
    private final Sheet sheet;

    /**
     * Row being dragged, or -1 when idle; startY and startHeight are meaningful only while this is
     * non-negative.
     */
    private int resizingRow = -1;
    private int startY;
    private int startHeight;

    public RowResizer(JTable mainTable, JTable rowHeaderTable, Sheet sheet) {
        this.mainTable = mainTable;
        this.rowHeaderTable = rowHeaderTable;
        this.sheet = sheet;
    }

    public boolean isResizing() {
        if (this.resizingRow >= 0)
            return true;
        return false;
    }

    public boolean isInResizeZone(Point point) {
        if (this.getResizeRow(point) >= 0)
            return true;
        return false;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        int row = getResizeRow(e.getPoint());
        if (row >= 0) {
            resizingRow = row;
            startY = e.getY();
            startHeight = mainTable.getRowHeight(row);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (resizingRow >= 0) {
            // Update sheet model
            int newHeight = mainTable.getRowHeight(resizingRow);
            SheetRow row = sheet.getRow(resizingRow);
            if (row == null) {
                row = sheet.createRow(resizingRow);
            }
            row.setHeight(newHeight);
        }
        resizingRow = -1;
        rowHeaderTable.setCursor(Cursor.getDefaultCursor());
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (resizingRow >= 0) {
            int deltaY = e.getY() - startY;
            // Example: startHeight 20 dragged up 15 pixels gives max(10, 5) = 10.
            int newHeight = Math.max(MIN_ROW_HEIGHT, startHeight + deltaY);
            mainTable.setRowHeight(resizingRow, newHeight);
            // Both tables get the height so header rows stay aligned with data rows.
            rowHeaderTable.setRowHeight(resizingRow, newHeight);
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        int row = getResizeRow(e.getPoint());
        if (row >= 0) {
            rowHeaderTable.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
        } else {
            rowHeaderTable.setCursor(Cursor.getDefaultCursor());
        }
    }

    private int getResizeRow(Point point) {
        int row = rowHeaderTable.rowAtPoint(point);
        if (row < 0)
            return -1;

        // Calculate row boundaries
        int cumulativeHeight = 0;
        // Sums rows 0 through row to get that row's bottom edge; heights 20, 20 and 30 with row 2
        // give 70, so the band is y 65 to 75.
        for (int i = 0; i <= row; i++) {
            cumulativeHeight += rowHeaderTable.getRowHeight(i);
        }
        int rowBottom = cumulativeHeight;

        // Check if mouse is near the bottom border of the row
        int mouseY = point.y;
        if (mouseY >= rowBottom - RESIZE_ZONE && mouseY <= rowBottom + RESIZE_ZONE) {
            return row;
        }
        return -1;
    }
}
