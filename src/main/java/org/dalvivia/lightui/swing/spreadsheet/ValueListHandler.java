/*
 * Decides which cells carry a value-list dropdown triangle, paints those triangles over the table,
 * and turns a left press on one into a ValueListPopup. A caller feeds it the table's mouse events,
 * and handleMouseEvent reports which ones must be withheld from the table. A press that opens the
 * popup sets consumeNextClick, so the matching release and click are swallowed too, and the click
 * clears the flag. getButtonBounds is shared by hit-testing, cursor updates and painting, so the
 * clickable area is the drawn triangle plus HIT_MARGIN on each side.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetCell;

/**
 * Draws the "value list" dropdown button on spreadsheet cells and routes clicks to a
 * {@link ValueListPopup}.
 */
public class ValueListHandler {
    private static final int TRIANGLE_WIDTH = 10;
    private static final int TRIANGLE_HEIGHT = 7;
    /**
     * Gap in pixels between the triangle's right side and the cell's right edge.
     */
    private static final int RIGHT_MARGIN = 6;
    /**
     * Widens the clickable rectangle on every side; 10 by 7 becomes 16 by 13.
     */
    private static final int HIT_MARGIN = 3;
    private static final Color TRIANGLE_COLOR = Color.decode("#FFF374");
    private static final Color TRIANGLE_BORDER_COLOR = Color.decode("#FFA738");

    private final JTable table;
    private final Sheet sheet;

    /**
     * Whether the hand cursor is currently set, so setCursor is called only when the hover state
     * flips.
     */
    private boolean buttonCursor;
    /**
     * True from a consumed press until the following click, telling release and click handling to
     * swallow those events.
     */
    private boolean consumeNextClick;

    public ValueListHandler(JTable table, Sheet sheet) {
        this.table = table;
        this.sheet = sheet;
    }

    /**
     * Routes a mouse event.
     * 
     * @return {@code true} when the event has been consumed and must not reach the table.
     */
    public boolean handleMouseEvent(MouseEvent e) {
        switch (e.getID()) {
        case MouseEvent.MOUSE_CLICKED:
            if (this.consumeNextClick) {
                this.consumeNextClick = false;
                return true;
            }
            return false;
        case MouseEvent.MOUSE_PRESSED:
            return this.handlePressed(e);
        case MouseEvent.MOUSE_RELEASED:
            // We consume the pressed event, so a matching released must be consumed too
            return this.consumeNextClick;
        case MouseEvent.MOUSE_MOVED:
            this.updateCursor(e.getPoint());
            return false;
        default:
            return false;
        }
    }

    private boolean handlePressed(MouseEvent e) {
        // Right and middle presses, and any press while a cell editor is open, are left to the
        // table.
        if (!SwingUtilities.isLeftMouseButton(e) || this.table.isEditing())
            return false;

        final int row = this.table.rowAtPoint(e.getPoint());
        final int column = this.table.columnAtPoint(e.getPoint());
        if (row < 0 || column < 0 || !this.isOnButton(e.getPoint(), row, column))
            return false;

        // Set before showPopup and regardless of whether a popup appears, so the release and click
        // of this press are swallowed either way.
        this.consumeNextClick = true;
        this.showPopup(row, column);
        return true;
    }

    private void showPopup(int row, int column) {
        final SheetCell cell = this.sheet.get(row, column);
        if (cell == null || !cell.hasValueList())
            return;

        final List<String> values = cell.getValueList().getValues(this.sheet);
        // An empty list opens nothing, yet the press has still been consumed.
        if (values.isEmpty())
            return;

        // Select the clicked cell before showing the popup
        this.table.changeSelection(row, column, false, false);
        // The cast requires the table's model to be a SheetTableModel; any other model throws
        // ClassCastException here.
        final ValueListPopup popup = new ValueListPopup(this.table, (SheetTableModel) this.table.getModel(), row, column, values);
        popup.showForCell();
    }

    private void updateCursor(Point p) {
        final int row = this.table.rowAtPoint(p);
        final int column = this.table.columnAtPoint(p);
        // No hand cursor while editing, matching handlePressed, which ignores presses then.
        final boolean over = !this.table.isEditing() && row >= 0 && column >= 0 && this.isOnButton(p, row, column);
        if (over != this.buttonCursor) {
            this.buttonCursor = over;
            this.table.setCursor(over ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
        }
    }

    private boolean isOnButton(Point p, int row, int column) {
        final Rectangle bounds = this.getButtonBounds(row, column);
        if (bounds == null)
            return false;
        // Mutates the fresh rectangle getButtonBounds builds on each call, so painting is
        // unaffected.
        bounds.grow(HIT_MARGIN, HIT_MARGIN);
        return bounds.contains(p);
    }

    private Rectangle getButtonBounds(int row, int column) {
        if (!this.hasButton(row, column))
            return null;

        final Rectangle cellRect = this.table.getCellRect(row, column, false);
        // Example: a cell at x 100, y 40, 80 wide and 20 high gives x = 100 + 80 - 10 - 6 = 164
        // and y = 40 + (20 - 7) / 2 = 46.
        final int x = cellRect.x + cellRect.width - TRIANGLE_WIDTH - RIGHT_MARGIN;
        final int y = cellRect.y + (cellRect.height - TRIANGLE_HEIGHT) / 2;
        return new Rectangle(x, y, TRIANGLE_WIDTH, TRIANGLE_HEIGHT);
    }

    /**
     * Requires a cell with a value list. VIEWER mode never shows a button. DESIGNER mode shows it
     * even on locked cells, and any other mode hides it on locked cells.
     */
    boolean hasButton(int row, int column) {
        final SheetCell cell = this.sheet.get(row, column);
        if (cell == null || !cell.hasValueList())
            return false;
        if (this.sheet.getMode() == Sheet.OperationMode.VIEWER)
            return false;
        if (this.sheet.getMode() != Sheet.OperationMode.DESIGNER && cell.isLocked())
            return false;
        return true;
    }

    /**
     * Paints all the buttons of the visible cells of the table.
     */
    public void paint(Graphics g) {
        final Rectangle clip = g.getClipBounds();
        if (clip == null)
            return;

        // rowAtPoint gives -1 outside the rows, so a clip starting above row 0 starts at 0, and
        // one reaching past the last row paints through the last row. With no rows, lastRow is -1
        // and the loop is skipped.
        int firstRow = this.table.rowAtPoint(new Point(clip.x, clip.y));
        int lastRow = this.table.rowAtPoint(new Point(clip.x, clip.y + clip.height - 1));
        if (firstRow < 0)
            firstRow = 0;
        if (lastRow < 0)
            lastRow = this.table.getRowCount() - 1;

        final int editingRow = this.table.getEditingRow();
        final int editingColumn = this.table.getEditingColumn();
        final int columnCount = this.table.getColumnCount();

        // Works on a copy so the antialiasing hint and colors do not leak into the caller's
        // Graphics; the copy is disposed at the end.
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = 0; column < columnCount; column++) {
                // Skips the cell under the editor so the triangle is not drawn over it;
                // getEditingRow is -1 when nothing is edited, so nothing is skipped then.
                if (row == editingRow && column == editingColumn)
                    continue;
                final Rectangle bounds = this.getButtonBounds(row, column);
                if (bounds == null)
                    continue;

                // Downward triangle: both top corners and the bottom middle; bounds (164, 46, 10,
                // 7) give (164, 46), (174, 46) and (169, 53).
                final int[] xPoints = { bounds.x, bounds.x + bounds.width, bounds.x + bounds.width / 2 };
                final int[] yPoints = { bounds.y, bounds.y, bounds.y + bounds.height };
                g2.setColor(TRIANGLE_COLOR);
                g2.fillPolygon(xPoints, yPoints, 3);
                g2.setColor(TRIANGLE_BORDER_COLOR);
                g2.drawPolygon(xPoints, yPoints, 3);
            }
        }
        g2.dispose();
    }
}
