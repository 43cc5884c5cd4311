package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.CellRendererPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetCell;
import org.dalvivia.lightui.spreadsheet.SheetRow;

/**
 * JTable subclass that draws text overflow for cells whose content exceeds their column width. In
 * CENTER/LEFT/RIGHT alignment, overflow extends to adjacent empty cells in the appropriate
 * direction(s).
 */
public class OverflowJTable extends JTable {

    /** Padding inside cells (2px left + 2px right). */
    private static final int CELL_HORIZONTAL_PADDING = 4;

    /**
     * Draws text that is wider than its column across neighbouring empty cells, after the normal
     * cell painting is done.
     */
    private final Sheet sheet;
    private final CellRendererPane overflowPane;
    /** Base font used as starting point for measurement (no size/style applied). */
    private final Font measurementBaseFont;
    private AutoFillHandler fillHandler;
    private ValueListHandler valueListHandler;

    public OverflowJTable(SheetTableModel model, Sheet sheet) {
        super(model);
        this.sheet = sheet;
        this.overflowPane = new CellRendererPane();
        this.add(this.overflowPane);
        // Create a base font matching the editors for measurement
        this.measurementBaseFont = new JTextField().getFont().deriveFont(Font.PLAIN);
    }

    public void setFillHandler(AutoFillHandler handler) {
        this.fillHandler = handler;
    }

    public void setValueListHandler(ValueListHandler handler) {
        this.valueListHandler = handler;
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        // The fill handler gets first chance at mouse events, then the value list handler. The
        // table only sees events that neither of them consumed.
        if (this.fillHandler != null && this.fillHandler.handleMouseEvent(e))
            return;
        if (this.valueListHandler != null && this.valueListHandler.handleMouseEvent(e))
            return;
        super.processMouseEvent(e);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        if (this.fillHandler != null && this.fillHandler.handleMouseEvent(e))
            return;
        if (this.valueListHandler != null && this.valueListHandler.handleMouseEvent(e))
            return;
        super.processMouseMotionEvent(e);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Overflow is painted after the normal cells so it sits over the empty neighbours. The
        // handles are painted last so they stay visible on top.
        this.paintOverflow(g);
        // Draw fill handle on top of everything
        if (this.fillHandler != null)
            this.fillHandler.paint(g);
        // Draw value list button on top
        if (this.valueListHandler != null)
            this.valueListHandler.paint(g);
    }

    private void paintOverflow(Graphics g) {
        Rectangle clip = g.getClipBounds();
        if (clip == null)
            return;

        // Only rows within the clip are visited. rowAtPoint returns -1 beyond the table's edges,
        // so the range falls back to the first or last row.
        int rMin = this.rowAtPoint(new Point(clip.x, clip.y));
        int rMax = this.rowAtPoint(new Point(clip.x, clip.y + clip.height - 1));
        if (rMin < 0)
            rMin = 0;
        if (rMax < 0)
            rMax = this.getRowCount() - 1;

        int colCount = this.getColumnCount();
        int editingRow = this.getEditingRow();
        int editingColumn = this.getEditingColumn();
        TableColumnModel cm = this.getColumnModel();

        for (int row = rMin; row <= rMax; row++) {
            for (int col = 0; col < colCount; col++) {
                // Skip cells being edited
                if (row == editingRow && col == editingColumn)
                    continue;

                // Get cell value
                Object value = this.getValueAt(row, col);
                String text = (value == null) ? "" : value.toString();
                // Multi-line text is left to the wrapping renderer and never overflows.
                if (text.isEmpty() || text.indexOf('\n') >= 0)
                    continue;

                // Get sheet cell for formatting info
                SheetRow sheetRow = this.sheet.getRow(row);
                SheetCell cell = (sheetRow != null) ? sheetRow.getCell(col) : null;

                // If the cell has a background color, value list, or border, don't overflow
                if (cell != null) {
                    if (cell.getBackgroundColor() != null)
                        continue;
                    if (cell.hasValueList())
                        continue;
                    if (cell.getBorderLeft() != null || cell.getBorderRight() != null
                            || cell.getBorderTop() != null || cell.getBorderBottom() != null)
                        continue;
                }

                // Compute font and measure text width
                Font font = this.computeFont(cell);
                FontMetrics fm = this.getFontMetrics(font);
                int textWidth = fm.stringWidth(text);
                int colWidth = cm.getColumn(col).getWidth();
                // Subtracts the renderer's 2px left and 2px right padding.
                int usable = colWidth - CELL_HORIZONTAL_PADDING;
                if (textWidth <= usable)
                    continue;

                int neededExtra = textWidth - usable;
                // Horizontal alignment: 0 = right, 1 = center, 2 = left
                int hAlign = (cell != null) ? cell.getHorizontalAlignment() : 2;

                // Determine overflow span based on alignment
                int firstCol = col;
                int lastCol = col;

                if (hAlign == 1) {
                    // CENTER: extend in both directions, half the overflow on each side
                    int halfNeeded = (neededExtra + 1) / 2;
                    int extraRight = 0;
                    // Stops at the first neighbour that is not overflowable. The span is never
                    // extended past a neighbour that is occupied or formatted.
                    for (int c = col + 1; c < colCount && extraRight < halfNeeded; c++) {
                        if (!this.isOverflowableNeighbor(row, c, editingRow, editingColumn))
                            break;
                        extraRight += cm.getColumn(c).getWidth();
                        lastCol = c;
                    }
                    int extraLeft = 0;
                    for (int c = col - 1; c >= 0 && extraLeft < halfNeeded; c--) {
                        if (!this.isOverflowableNeighbor(row, c, editingRow, editingColumn))
                            break;
                        extraLeft += cm.getColumn(c).getWidth();
                        firstCol = c;
                    }
                } else if (hAlign == 0) {
                    // RIGHT: extend only to the left
                    int extraLeft = 0;
                    for (int c = col - 1; c >= 0 && extraLeft < neededExtra; c--) {
                        if (!this.isOverflowableNeighbor(row, c, editingRow, editingColumn))
                            break;
                        extraLeft += cm.getColumn(c).getWidth();
                        firstCol = c;
                    }
                } else {
                    // LEFT: extend only to the right (default)
                    int extraRight = 0;
                    for (int c = col + 1; c < colCount && extraRight < neededExtra; c++) {
                        if (!this.isOverflowableNeighbor(row, c, editingRow, editingColumn))
                            break;
                        extraRight += cm.getColumn(c).getWidth();
                        lastCol = c;
                    }
                }

                if (firstCol == col && lastCol == col)
                    continue;

                Rectangle r1 = this.getCellRect(row, firstCol, false);
                Rectangle r2 = this.getCellRect(row, lastCol, false);
                int x = r1.x;
                int y = r1.y;
                int w = (r2.x + r2.width) - r1.x;
                int h = r1.height;

                TableCellRenderer renderer = this.getCellRenderer(row, col);
                Component comp = this.prepareRenderer(renderer, row, col);
                // The same renderer is repainted into the widened rectangle, so alignment and
                // style match the cell. Text that still does not fit is clipped.
                this.overflowPane.paintComponent(g, comp, this, x, y, w, h, true);
            }
        }
    }

    /**
     * Checks if a neighbor cell is eligible for overflow text rendering. A cell is overflowable if
     * it has no value text, no background color, no left/right borders, and no value list.
     */
    private boolean isOverflowableNeighbor(int row, int col, int editingRow, int editingCol) {
        // Don't overflow into the cell being edited
        if (row == editingRow && col == editingCol)
            return false;
        // Check if neighbor has text
        Object v = this.getValueAt(row, col);
        // Any non-empty value blocks overflow into this cell.
        if (v != null && !v.toString().isEmpty())
            return false;
        // Check sheet cell for background, borders, value list
        SheetRow sheetRow = this.sheet.getRow(row);
        if (sheetRow == null)
            return true; // No sheet row means no formatting
        SheetCell cell = sheetRow.getCell(col);
        if (cell == null)
            return true;
        if (cell.getBackgroundColor() != null)
            return false;
        // Only left and right borders block overflow. Top and bottom borders do not cross the
        // text's path.
        if (cell.getBorderLeft() != null || cell.getBorderRight() != null)
            return false;
        if (cell.hasValueList())
            return false;
        return true;
    }

    private Font computeFont(SheetCell cell) {
        if (cell == null)
            return this.measurementBaseFont;
        int style = Font.PLAIN;
        if (cell.isBold())
            style |= Font.BOLD;
        if (cell.isItalic())
            style |= Font.ITALIC;
        int size = cell.getFontSize();
        Font f = this.measurementBaseFont.deriveFont(style);
        // A size of 0 or less keeps the base size. Without this check, deriveFont would produce a
        // font too small to measure.
        if (size > 0)
            f = f.deriveFont((float) size);
        return f;
    }
}
