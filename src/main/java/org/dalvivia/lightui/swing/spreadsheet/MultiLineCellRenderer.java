package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.dalvivia.lightui.spreadsheet.CellBorder;
import org.dalvivia.lightui.spreadsheet.ConditionalFormattingRule;
import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetCell;
import org.dalvivia.lightui.spreadsheet.SheetRow;

/**
 * Table cell renderer that lays out a wrapping text pane in a panel. One instance is reused for
 * every cell, so each call to getTableCellRendererComponent must reset colours, font, alignment
 * and border before applying the cell's own values.
 */
public class MultiLineCellRenderer extends JPanel implements TableCellRenderer {

    private final Sheet sheet;
    private final JTextPane textPane;
    private final GridBagConstraints gbc;
    private final SimpleAttributeSet alignmentAttributes;
    
    // Reference to parent tab for showLockedCells check
    private final LightSpreadsheetTab lightSpreadsheetTab;
    /**
     * Set on each render pass and read by paintComponent to decide whether to draw the locked
     * pattern. It is null when the row or cell does not exist in the sheet.
     */
    SheetCell cell;

    public MultiLineCellRenderer(Sheet sheet, LightSpreadsheetTab lightSpreadsheetTab) {
        this.sheet = sheet;
        this.lightSpreadsheetTab = lightSpreadsheetTab;
        setLayout(new GridBagLayout());
        setOpaque(true);
        // Create the text pane

        textPane = new JTextPane();
        // Match font with editor fields
        textPane.setFont(new JTextField().getFont().deriveFont(Font.PLAIN));
        // Transparent so the panel's background, which conditional formatting can change, shows
        // through behind the text.
        textPane.setOpaque(false);


        // Create alignment attributes
        alignmentAttributes = new SimpleAttributeSet();


        // Use GridBagLayout to control alignment
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        // Horizontal fill lets the pane take the full column width so wrapping follows the column.
        // Vertical placement is left to the anchor.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.CENTER; // Default vertical anchor

        add(textPane, gbc);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // Draw "locked cell" pattern if setting is enabled and cell is locked
        if (this.lightSpreadsheetTab.isShowLockedCells() && this.cell != null && this.cell.isLocked()) {
            int h = getHeight();
            int w = getWidth();

            // Draw diagonal lines pattern
            int spacing = 15;
            // Each line runs from (0,i) to (i,0). Going to twice the larger side makes the last
            // lines cross the bottom-right corner, so the whole cell is hatched. For example, a
            // 100x24 cell loops i up to 200 in steps of 15.
            int extent = Math.max(h, w) * 2;

            for (int i = 0; i < extent; i += spacing) {
                // Draw diagonal lines from bottom-left going up-right
                g.setColor(Color.RED);
                g.drawLine(0, i, i, 0);

                // Black line right next to the red one
                g.setColor(Color.BLACK);
                g.drawLine(0, i + 1, i + 1, 0);
            }
        }
    }

    /**
     * Applies conditional formatting based on sheet rules.
     * 
     * @param sheetCell the cell to check for conditional formatting
     * @param baseFont the font to derive from
     */
    private void applyConditionalFormat(SheetCell sheetCell, Font baseFont) {
        // Returns null when no rule matches, in which case the cell's own styling stays as it is.
        ConditionalFormattingRule rule =
                sheetCell.getConditionalFormatting().getMatchingRule(this.sheet, sheetCell);
        if (rule == null) return;

        // Apply background color
        if (rule.getBackgroundColor() != null) {
            setBackground(rule.getBackgroundColor());
        }

        // Apply text color
        if (rule.getTextColor() != null) {
            textPane.setForeground(rule.getTextColor());
        }

        // Apply font properties
        int fontStyle = 0;
        if (rule.isBold())
            fontStyle |= Font.BOLD;
        if (rule.isItalic())
            fontStyle |= Font.ITALIC;
        // The font is derived from baseFont, the pane font before the cell's style was applied, so
        // the rule fully replaces the cell's bold, italic and size instead of adding to them.
        textPane.setFont(baseFont.deriveFont(fontStyle).deriveFont((float) rule.getFontSize()));
    }

    /**
     * Gets the error message for a cell if one exists.
     * 
     * @param row the row index
     * @param column the column index
     * @return the error message, or null if no error
     */
    private String getErrorMessage(int row, int column) {
        // First check the tab's temporary error map
        String tempError = this.lightSpreadsheetTab.getErrorMessage(row, column);

        // An error from the tab takes precedence over any error stored on the sheet cell.
        if (tempError != null) {
            return tempError;
        }

        // Fall back to checking the sheet data
        SheetRow sheetRow = this.sheet.getRow(row);
        if (sheetRow == null)
            return null;

        SheetCell sheetCell = sheetRow.getCell(column);
        return sheetCell != null ? sheetCell.getError() : null;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        // Check for error message first
        String errorMessage = this.getErrorMessage(row, column);

        // Set the text
        String text;
        if (errorMessage != null) {
            text = errorMessage;
        } else {
            // Error text replaces the cell value entirely, so the cell shows the message instead
            // of its content.
            text = (value != null) ? value.toString() : "";
        }
        textPane.setText(text);

        // Set the width of textPane to match the column width,
        // so the text wraps correctly.
        int columnWidth = table.getColumnModel().getColumn(column).getWidth();

        // Set width but give it a large height. The text will wrap within this width,
        // and the actual height of the pane will be determined by the text content.
        textPane.setSize(columnWidth, Short.MAX_VALUE);


        // Reset for every call because this one component is shared across all cells. Without the
        // reset, colours from the previous cell would carry over.
        setBackground(Color.WHITE); // Default background
        textPane.setForeground(Color.BLACK); // Default foreground

        // Default alignment (LEFT and CENTER-VERTICAL)
        StyleConstants.setAlignment(alignmentAttributes, StyleConstants.ALIGN_LEFT);
        gbc.anchor = GridBagConstraints.CENTER;

        // Determine if the cell is in the selection range (rectangular selection)
        boolean isRowSelected = table.isRowSelected(row);
        boolean isColSelected = table.isColumnSelected(column);
        // True only where the row and the column are both selected. This approximates the
        // rectangular selection used to draw the outer selection outline.
        boolean isInSelection = isRowSelected && isColSelected;

        // Apply styles from SheetData if available
        SheetRow sheetRow = this.sheet.getRow(row);
        Border cellBorder = null; // Variable to hold the specific cell's border

        // Reset cell for this render pass
        this.cell = null;

        if (sheetRow != null) {
            this.cell = sheetRow.getCell(column);
            if (this.cell != null) {

                // 1. Apply Colors
                Color bg = this.cell.getBackgroundColor();
                if (bg != null) {
                    setBackground(bg);
                }
                Color fg = this.cell.getTextColor();
                if (fg != null) {
                    textPane.setForeground(fg);
                }

                // 2. Apply Font Properties
                // Get base font from COMPONENT
                Font baseFont = textPane.getFont();
                int fontStyle = 0;
                if (this.cell.isBold()) {
                    fontStyle |= Font.BOLD;
                }
                if (this.cell.isItalic()) {
                    fontStyle |= Font.ITALIC;
                }
                // Override the component's font with values from the cell
                textPane.setFont(baseFont.deriveFont(fontStyle).deriveFont((float) this.cell.getFontSize()));

                // Only apply conditional formatting if there's no error
                if (errorMessage == null && this.cell.hasConditionalFormatting()) {
                    applyConditionalFormat(this.cell, baseFont);
                }

                // 3. Apply Horizontal Alignment (inside the paragraph)
                switch (this.cell.getHorizontalAlignment()) {
                    // In this model 0 means right and 2 means left, the reverse of the usual
                    // order. OverflowJTable uses the same mapping.
                    case 0: // right
                        StyleConstants.setAlignment(alignmentAttributes, StyleConstants.ALIGN_RIGHT);
                        break;
                    case 1: // center
                        StyleConstants.setAlignment(alignmentAttributes, StyleConstants.ALIGN_CENTER);
                        break;
                    case 2: // left
                        StyleConstants.setAlignment(alignmentAttributes, StyleConstants.ALIGN_LEFT);
                        break;
                    default:
                        StyleConstants.setAlignment(alignmentAttributes, StyleConstants.ALIGN_LEFT);
                        break;
                }

                // 4. Apply Vertical Alignment (for GridBagLayout)
                switch (this.cell.getVerticalAlignment()) {
                    case 0: // top
                        gbc.anchor = GridBagConstraints.NORTH;
                        break;
                    case 2: // bottom
                        gbc.anchor = GridBagConstraints.SOUTH;
                        break;
                    default:
                        gbc.anchor = GridBagConstraints.CENTER;
                        break;
                }
                // GridBagLayout copies the constraints when a component is added. Changing
                // gbc.anchor has no effect until the pane is removed and added again.
                remove(textPane);
                add(textPane, gbc);

                // 5. Retrieve Cell Borders
                cellBorder = this.createCellBorders(this.cell, table, row, column, isInSelection);
            }
        }

        // --- Final Border Logic ---

        // If no specific cell border was found (null SheetRow or null SheetCell)
        if (cellBorder == null) {
            // Cells with no sheet data still get the selection outline when selected.
            if (isInSelection) {
                // Cell has no model borders, but it IS selected. Use the helper
                // to generate the selection-only border via code.
                cellBorder = this.createCellBorders(null, table, row, column, isInSelection);
            } else {
                // No model border, not selected. Apply padding only.
                cellBorder = BorderFactory.createEmptyBorder(1, 2, 1, 2);
            }
        }

        // In EDITOR mode, locked or missing cells show only padding, and their model and selection
        // borders are hidden.
        if (this.sheet.getMode().equals(Sheet.OperationMode.EDITOR) && (this.cell == null || this.cell.isLocked())) {
            cellBorder = BorderFactory.createEmptyBorder(1, 2, 1, 2);
            setBorder(cellBorder);
        }else {
            setBorder(cellBorder);
        }

        // Apply error styling if there's an error
        if (errorMessage != null) {
            textPane.setForeground(Color.RED);
            // An error border replaces every other border, including the selection outline.
            setBorder(BorderFactory.createMatteBorder(1, 2, 1, 2, Color.RED));
        }
        // Apply alignment to the entire document.
        StyledDocument doc = textPane.getStyledDocument();
        // Alignment is applied after setText, because setting the text rebuilds the paragraphs.
        // Doing it earlier would lose the alignment.
        doc.setParagraphAttributes(0, doc.getLength(), alignmentAttributes, false);
        textPane.setBorder(null);

        return this;
    }

    /**
     * Creates borders for a cell with their corresponding widths. Handles merging cell borders with
     * selection borders.
     */
    private Border createCellBorders(SheetCell cell, JTable table,
            int row, int column, boolean isInSelection) {
        // Get cell borders
        CellBorder borderTop = null;
        CellBorder borderLeft = null;
        CellBorder borderBottom = null;
        CellBorder borderRight = null;

        if (cell != null) {
            borderTop = cell.getBorderTop();
            borderLeft = cell.getBorderLeft();
            borderBottom = cell.getBorderBottom();
            borderRight = cell.getBorderRight();
        }

        // Get cell border widths (clamped to maximum: top/bottom=1px, left/right=2px)
        int cellTopWidth = Math.min(borderTop != null ? borderTop.getWidthInPixels() : 0, 1);
        int cellLeftWidth = Math.min(borderLeft != null ? borderLeft.getWidthInPixels() : 0, 2);
        int cellBottomWidth = Math.min(borderBottom != null ? borderBottom.getWidthInPixels() : 0, 1);
        int cellRightWidth = Math.min(borderRight != null ? borderRight.getWidthInPixels() : 0, 2);

        // Get cell border colors
        Color cellTopColor = (borderTop != null) ? borderTop.getColor() : null;
        Color cellLeftColor = (borderLeft != null) ? borderLeft.getColor() : null;
        Color cellBottomColor = (borderBottom != null) ? borderBottom.getColor() : null;
        Color cellRightColor = (borderRight != null) ? borderRight.getColor() : null;

        if (isInSelection) {

            // Get the total selection bounds
            int[] selectedRows = table.getSelectedRows();
            int[] selectedCols = table.getSelectedColumns();
            // getSelectedRows and getSelectedColumns return ascending indices. The first and last
            // entries are therefore the bounds of the selection. This is only reached when
            // isInSelection is true, so neither array is empty.
            int minRow = selectedRows[0];
            int maxRow = selectedRows[selectedRows.length - 1];
            int minCol = selectedCols[0];
            int maxCol = selectedCols[selectedCols.length - 1];

            // --- Step 1: Calculate selection border sizes (space this cell "takes") ---
            int selectionTop = (row == minRow) ? 1 : 0;
            int selectionLeft = (column == minCol) ? 2 : 0;
            int selectionBottom = (row == maxRow) ? 1 : 0;
            int selectionRight = (column == maxCol) ? 2 : 0;

            // --- Step 2: Calculate available space for the CELL border ---
            // This is Max - (Selection Space)
            int availableTop = 1 - selectionTop;
            int availableLeft = 2 - selectionLeft;
            int availableBottom = 1 - selectionBottom;
            int availableRight = 2 - selectionRight;

            // --- Step 3: Calculate how much cell border to draw (clamped to available space)
            // ---
            int drawCellTop = Math.min(cellTopWidth, availableTop);
            int drawCellLeft = Math.min(cellLeftWidth, availableLeft);
            int drawCellBottom = Math.min(cellBottomWidth, availableBottom);
            int drawCellRight = Math.min(cellRightWidth, availableRight);

            // --- Step 4: Calculate total padding ---
            // This is the (Max - Selection Space) - (Cell Border). It will always be >= 0.
            int paddingTop = availableTop - drawCellTop;
            int paddingLeft = availableLeft - drawCellLeft;
            int paddingBottom = availableBottom - drawCellBottom;
            int paddingRight = availableRight - drawCellRight;

            // Selection Border: Uniform color for selection
            Border selectionBorder = BorderFactory.createMatteBorder(
                    selectionTop, selectionLeft, selectionBottom, selectionRight,
                    LightSpreadsheetTab.SELECTION_BORDER_COLOR);

            // Cell Border (Inner): Use createInnerBorder with correct padding.
            Border cellBorderInner = createInnerBorder(
                    drawCellTop, drawCellLeft, drawCellBottom, drawCellRight,
                    cellTopColor, cellLeftColor, cellBottomColor, cellRightColor,
                    paddingTop, paddingLeft, paddingBottom, paddingRight);

            // Compound: selectionBorder (outer) + cellBorderInner (inner)
            return BorderFactory.createCompoundBorder(selectionBorder, cellBorderInner);
        } else {
            // --- ELSE: Cell has NO selection border. ---

            // 1. Padding is just the available space.
            // (No need for Math.max(0, ...) as we know space is always >= 0)
            int paddingTop = 1 - cellTopWidth;
            int paddingLeft = 2 - cellLeftWidth;
            int paddingBottom = 1 - cellBottomWidth;
            int paddingRight = 2 - cellRightWidth;

            // 2. Call the centralized inner-border creator
            return createInnerBorder(
                    cellTopWidth, cellLeftWidth, cellBottomWidth, cellRightWidth,
                    cellTopColor, cellLeftColor, cellBottomColor, cellRightColor,
                    paddingTop, paddingLeft, paddingBottom, paddingRight);
        }
    }

    /**
     * Centralized logic to create the inner part of a cell border.
     * This method handles Matte vs. Compound logic.
     */
    private Border createInnerBorder(int topW, int leftW, int bottomW, int rightW, Color topC, Color leftC, Color bottomC, Color rightC, int padTop, int padLeft, int padBottom, int padRight) {
        boolean hasCellBorders = (topW > 0 || leftW > 0 || bottomW > 0 || rightW > 0);

        // If no cell borders, return padding-only border
        if (!hasCellBorders) {
            return BorderFactory.createEmptyBorder(padTop, padLeft, padBottom, padRight);
        }

        // Create padding border
        Border paddingBorder = BorderFactory.createEmptyBorder(padTop, padLeft, padBottom, padRight);

        // Check if all cell borders have the same color
        Color commonColor = getCommonColor(topC, leftC, bottomC, rightC);

        // When the colours are null or differ, one matte border is layered per side. A null colour
        // on a side with a width falls back to the matte border's default handling.
        if (commonColor != null) {
            // All borders have same color - use single matte border
            Border matteBorder = BorderFactory.createMatteBorder(
                    topW, leftW, bottomW, rightW, commonColor);
            // The matte border is outer and the padding inner, so the line sits on the cell edge.
            return BorderFactory.createCompoundBorder(matteBorder, paddingBorder);
        } else {
            // Different colors - wrap one matte border per side around the padding
            Border cellBorder = paddingBorder;

            if (topW > 0) {
                cellBorder = BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(topW, 0, 0, 0, topC), cellBorder);
            }
            if (leftW > 0) {
                cellBorder = BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, leftW, 0, 0, leftC), cellBorder);
            }
            if (bottomW > 0) {
                cellBorder = BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 0, bottomW, 0, bottomC), cellBorder);
            }
            if (rightW > 0) {
                cellBorder = BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 0, 0, rightW, rightC), cellBorder);
            }

            return cellBorder;
        }
    }

    /**
     * Checks if all non-null border colors are the same. Returns the common color if all are same
     * (or null if all are null), otherwise returns null to indicate different colors exist.
     * 
     * @param colors Variable number of colors to check
     * @return The common color if all same, null if all null or they differ
     */
    private Color getCommonColor(Color... colors) {
        // Null entries are ignored, so sides without a border do not force the per-side path.
        Color commonColor = null;

        for (Color color : colors) {
            if (color != null) {
                if (commonColor == null) {
                    // First non-null color found
                    commonColor = color;
                } else if (!commonColor.equals(color)) {
                    // Different non-null colors found
                    return null;
                }
            }
        }

        return commonColor; // Either null (all null) or the single common color
    }

}
