package org.dordanex.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

public class ExtendedGridLayout implements LayoutManager2
{
    private static final boolean DEBUG = false;
    /**
     * the grid.
     */
    private Component[][] grid;
    /**
     * row count. that it must be positive.
     */
    private int rowCount;
    /**
     * number of columns. that it must be positive.
     */
    private final int columnCount;
    /**
     * the constraints of each component in the grid.
     */
    private ExtendedGridConstraints[][] constraints;
    /**
     * the weight of the x axis for each column.
     */
    private final int[] weightsX;
    /**
     * the weight of the y axis for each row.
     */
    private int[] weightsY;
    /**
     * the width of each column.
     */
    private final int[] columnWidths;
    /**
     * the height of each row.
     */
    private int[] rowHeights;

    /**
     * Creates a new instance of <code>ExtendedGridLayout</code>.
     * 
     * @param rows    the number of rows.
     * @param columns the number of columns.
     */
    public ExtendedGridLayout(final int rows, final int columns)
    {
        if(rows <= 0)
        {
            throw new IllegalArgumentException("rows must be > 0");
        }
        if(columns <= 0)
        {
            throw new IllegalArgumentException("columns must be > 0");
        }// end if
        this.rowCount = rows;
        this.columnCount = columns;
        grid = new Component[rows][columns];
        constraints = new ExtendedGridConstraints[rows][columns];
        columnWidths = new int[columns];
        weightsX = new int[columns];
        rowHeights = new int[rows];
        weightsY = new int[rows];
    }// end constructor

    /**
     * Sets the weight of the x axis for the given column. <br>
     * Weight is used to calculate how to distribute the extra width among the cells. This is very
     * useful when you need one column to be twice the size of another. In this case set one preferred size
     * and the next by the half (or anything else than take care to put a factor two on the associated weight)
     * 
     * @param column  the column number (0..n)
     * @param weightX the weight u want to set on the x axis for the given column.
     */
    public void setWeightX(final int column, final int weightX)
    {
        if(weightX < 0)
            throw new IllegalArgumentException("weight must be positive");
        // The column index is not checked here. Out-of-range values fail with
        // ArrayIndexOutOfBoundsException.
        weightsX[column] = weightX;
    }// end setWeightX

    /**
     * @param column the column you want to get the current weight
     * @return the weight of the given column
     */
    public int getWeightX(final int column)
    {
        return weightsX[column];
    }

    /**
     * Sets the weight of the y axis for the given row. (Weight is used to calculate how to distribute the extra height among the cells. This is very useful when a row must be much bigger than another.)
     * 
     * @param row     the row number (0..n)
     * @param weightY the weight you want to set on the y axis for the given row.
     */
    public void setWeightY(final int row, final int weightY)
    {
        if(weightY < 0)
            throw new IllegalArgumentException("weight must be positive");
        if(row < 0)
            throw new IllegalArgumentException("row must be >= 0, but was " + row);
        // Setting a weight on a row past the end grows the grid. This is unlike setWeightX, which
        // indexes the fixed column array directly.
        ensureRowCount(row + 1);
        weightsY[row] = weightY;
    }// end setWeightY

    /**
     * @param row
     * @return the weight of the given row
     */
    public int getWeightY(final int row)
    {
        if(row < 0)
        {
            throw new IllegalArgumentException("row must be >= 0, but was " + row);
        }
        // Rows beyond the grid are treated as unweighted rather than rejected.
        if(row >= rowCount)
        {
            return 0;
        }
        return weightsY[row];
    }// end getWeightY

    /**
     * @return the number of rows for this layout
     */
    public int getRowCount()
    {
        return rowCount;
    }

    /**
     * @return the number of columns for this layout
     */
    public int getColumnCount()
    {
        return columnCount;
    }

    /**
     * Ensure the row count.
     * 
     * @param rows the number of rows.
     */
    private void ensureRowCount(int rows)
    {
        if(rows <= rowCount)
        {
            return;
        }// end if
        // increase row count.
        rows += 4;
        // create the new grid.
        final Component[][] newGrid = new Component[rows][columnCount];
        final ExtendedGridConstraints[][] newConstraints = new ExtendedGridConstraints[rows][columnCount];
        final int[] newWeightsY = new int[rows];
        final int[] newRowHeights = new int[rows];
        // copy the current items into the grid.
        final int previousRowCount = rowCount;
        for(int row = 0; row < previousRowCount; row++)
        {
            System.arraycopy(grid[row], 0, newGrid[row], 0, columnCount);
            System.arraycopy(constraints[row], 0, newConstraints[row], 0, columnCount);
        }// end for
        // copy the weightsY & rowHeights.
        System.arraycopy(weightsY, 0, newWeightsY, 0, previousRowCount);
        System.arraycopy(rowHeights, 0, newRowHeights, 0, previousRowCount);
        // new values.
        grid = newGrid;
        constraints = newConstraints;
        weightsY = newWeightsY;
        rowHeights = newRowHeights;
        // rowCount grows only through this method and never shrinks, even when components are
        // removed.
        rowCount = rows;
    }// end ensureRowCount

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager#addLayoutComponent(java.lang.String, java.awt.Component)
     */
    public void addLayoutComponent(final String name, final Component comp)
    {
        // nothing to do here; components are added with constraints.
    }

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager#removeLayoutComponent(java.awt.Component)
     */
    public void removeLayoutComponent(final Component comp)
    {
        for(int i = 0; i < rowCount; i++)
        {
            for(int j = 0; j < columnCount; j++)
            {
                // Every cell of a spanned component refers to the same instance, so all of them
                // are cleared. The top-left cell also loses its constraints.
                if(comp.equals(grid[i][j]))
                {
                    grid[i][j] = null;
                    constraints[i][j] = null;
                }// end if
            }// end for
        }// end for
    }// end removeLayoutComponent

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager#preferredLayoutSize(java.awt.Container)
     */
    public Dimension preferredLayoutSize(final Container parent)
    {
        // Sizes are read under the AWT tree lock so the component tree does not change during
        // measurement.
        synchronized(parent.getTreeLock())
        {
            // A new LayoutInfo is built on every call; nothing measured is kept between calls.
            final LayoutInfo info = new LayoutInfo(rowCount, columnCount);
            info.computeWidthsAndHeights(grid, constraints, weightsX, weightsY, parent, Phase.PREFS);
            int totalWidth = info.getTotalWidth();
            int totalHeight = info.getTotalHeight();
            // handle insets.
            final Insets insets = parent.getInsets();
            if(insets != null)
            {
                totalWidth += insets.left + insets.right;
                totalHeight += insets.top + insets.bottom;
            }// end if
            return new Dimension(totalWidth, totalHeight);
        }// end synchronized
    }// end preferredLayoutSize

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager#minimumLayoutSize(java.awt.Container)
     */
    public Dimension minimumLayoutSize(final Container parent)
    {
        synchronized(parent.getTreeLock())
        {
            final LayoutInfo info = new LayoutInfo(rowCount, columnCount);
            info.computeWidthsAndHeights(grid, constraints, weightsX, weightsY, parent, Phase.MIN);
            int totalWidth = info.getTotalWidth();
            int totalHeight = info.getTotalHeight();
            // handle insets.
            final Insets insets = parent.getInsets();
            if(insets != null)
            {
                totalWidth += insets.left + insets.right;
                totalHeight += insets.top + insets.bottom;
            }// end if
            return new Dimension(totalWidth, totalHeight);
        }// end synchronized
    }// end minimumLayoutSize

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager#layoutContainer(java.awt.Container)
     */
    public void layoutContainer(final Container parent)
    {
        synchronized(parent.getTreeLock())
        {
            final LayoutInfo info = new LayoutInfo(rowCount, columnCount);
            info.computeWidthsAndHeights(grid, constraints, weightsX, weightsY, parent, Phase.LAYOUT);
            int[] minWidths = info.getColumnWidths();
            int[] minHeights = info.getRowHeights();
            // reset computed widths & heights.
            for(int col = 0; col < columnCount; col++)
            {
                // The -1 values are always overwritten below. columnWidths and rowHeights keep the
                // last layout's results, and dumpConstraints prints them.
                columnWidths[col] = -1;
            }// end for
            for(int row = 0; row < rowCount; row++)
            {
                rowHeights[row] = -1;
            }// end for
            // calculate the width for each column
            int[] effectiveWeightsX = info.effectiveWeightsX;
            // Without any effective weight, columns keep their minimum widths and no extra parent
            // width is handed out.
            if(info.hasDynamicWeightsX)
            {
                int totalWidth = 0;
                int totalWeightX = 0;
                for(int col = 0; col < columnCount; col++)
                {
                    if(effectiveWeightsX[col] == 0)
                    {
                        totalWidth += minWidths[col];
                    }
                    totalWeightX += effectiveWeightsX[col];
                }// end for
                // compute remaining width to divide between columns.
                int remainingWidth = parent.getWidth() - totalWidth;
                if(parent.getInsets() != null)
                {
                    remainingWidth -= parent.getInsets().left + parent.getInsets().right;
                }// end if
                for(int col = 0; col < columnCount; col++)
                {
                    if(effectiveWeightsX[col] > 0)
                    {
                        // Weighted columns share what is left after the fixed columns. For
                        // example, 300 px left with weights 1 and 2 gives 100 and 200.
                        // totalWeightX is positive here because hasDynamicWeightsX means at least
                        // one effective weight is non-zero.
                        columnWidths[col] = remainingWidth * effectiveWeightsX[col] / totalWeightX;
                    }
                    else
                    {
                        columnWidths[col] = minWidths[col];
                    }// end if
                }// end for
            }
            else
            {
                for(int col = 0; col < columnCount; col++)
                {
                    columnWidths[col] = minWidths[col];
                }
            }// end if
             // compute the total width.
            int totalWidth = 0;
            for(int col = 0; col < columnCount; col++)
            {
                totalWidth += columnWidths[col];
            }// end for
            int remainingWidth = parent.getWidth() - totalWidth;
            if(parent.getInsets() != null)
            {
                remainingWidth -= parent.getInsets().left + parent.getInsets().right;
            }// end if
             // remaining width to last column.
            if(info.hasDynamicWeightsX)
            {
                int lastWeightedColumn = columnCount - 1;
                for(int col = columnCount - 1; col >= 0; col--)
                {
                    if(effectiveWeightsX[col] > 0)
                    {
                        lastWeightedColumn = col;
                        break;
                    }// end if
                }// end for
                // The integer division above truncates, so the leftover pixels go to the last
                // column with a positive effective weight. That way the columns fill the parent
                // width exactly. The leftover can also be negative when the parent is smaller than
                // the fixed columns.
                columnWidths[lastWeightedColumn] += remainingWidth;
            }// end if
             // calculate the row heights
            if(info.hasDynamicWeightsY)
            {
                int totalHeight = 0;
                int totalWeightY = 0;
                for(int row = 0; row < rowCount; row++)
                {
                    // Rows use the raw weightsY. Unlike columns, a weighted row takes space even
                    // when it holds no visible component.
                    if(weightsY[row] == 0)
                    {
                        totalHeight += minHeights[row];
                    }
                    totalWeightY += weightsY[row];
                }// end for
                int remainingheight = parent.getHeight() - totalHeight;
                if(parent.getInsets() != null)
                {
                    remainingheight -= parent.getInsets().top + parent.getInsets().bottom;
                }// end if
                for(int row = 0; row < rowCount; row++)
                {
                    if(weightsY[row] > 0)
                    {
                        // totalWeightY is positive because hasDynamicWeightsY means some row
                        // weight is non-zero. Truncation is absorbed by the last row below.
                        rowHeights[row] = remainingheight * weightsY[row] / totalWeightY;
                    }
                    else
                    {
                        rowHeights[row] = minHeights[row];
                    }// end if
                }// end for
            }
            else
            {
                for(int row = 0; row < rowCount; row++)
                {
                    rowHeights[row] = minHeights[row];
                }
            }// end if
             // compute the total height
            int totalHeight = 0;
            for(int row = 0; row < rowCount; row++)
            {
                totalHeight += rowHeights[row];
            }// end for
            int remainingheight = parent.getHeight() - totalHeight;
            if(parent.getInsets() != null)
            {
                remainingheight -= parent.getInsets().top + parent.getInsets().bottom;
            }// end if
             // remaining height to the last row.
            if(info.hasDynamicWeightsY)
            {
                // The remainder always goes to the last row, whether or not that row has a weight.
                // This differs from the columns, which give it to the last weighted column.
                rowHeights[rowCount - 1] += remainingheight;
            }// end if
             // ensure that no row or column is negative (rare condition)
            for(int col = 0; col < columnCount; col++)
            {
                if(columnWidths[col] < 0)
                {
                    columnWidths[col] = 0;
                }// end if
            }// end for
            for(int row = 0; row < rowCount; row++)
            {
                if(rowHeights[row] < 0)
                {
                    rowHeights[row] = 0;
                }// end if
            }// end for
            // compute x and y for each column and row.
            final int[] columnX = new int[columnCount];
            // rowCount and columnCount are at least one, so index 0 always exists.
            final int[] rowY = new int[rowCount];
            // the origin starts after the parent's insets.
            final Insets insets = parent.getInsets();
            if(insets != null)
            {
                columnX[0] = insets.left;
                rowY[0] = insets.top;
            }
            else
            {
                columnX[0] = 0;
                rowY[0] = 0;
            }// end if
             // compute the columns X.
            for(int col = 1; col < columnCount; col++)
            {
                columnX[col] = columnX[col - 1] + columnWidths[col - 1];
            }// end for
             // compute the row Y.
            for(int row = 1; row < rowCount; row++)
            {
                rowY[row] = rowY[row - 1] + rowHeights[row - 1];
            }// end for
             // for each component, set its x and y location and its size.
            for(int row = 0; row < rowCount; row++)
            {
                // columns
                for(int col = 0; col < columnCount; col++)
                {
                    final ExtendedGridConstraints c = constraints[row][col];
                    if(c == null)
                    {
                        continue;
                    }// end if
                    final Component comp = grid[row][col];
                    if(comp == null || !comp.isVisible())
                    {
                        continue;
                    }// end if
                     // total width & height for this component
                    int cellWidth = 0;
                    // Spanned cell size is the sum of the covered columns and rows.
                    // addLayoutComponent guarantees col + gridwidth <= columnCount, and
                    // ensureRowCount guarantees the rows exist.
                    for(int i = 0; i < c.gridwidth; i++)
                    {
                        cellWidth += columnWidths[col + i];
                    }// end for
                    int cellHeight = 0;
                    for(int i = 0; i < c.gridheight; i++)
                    {
                        cellHeight += rowHeights[row + i];
                    }// end for
                     // assume x and y origin for this component.
                    int x = columnX[col];
                    int y = rowY[row];
                    // adjust based upon the width & height compared
                    // to the
                    // component's width & height
                    int availableWidth = cellWidth;
                    int availableHeight = cellHeight;
                    if(c.insets != null)
                    {
                        availableWidth -= c.insets.left + c.insets.right;
                        availableHeight -= c.insets.top + c.insets.bottom;
                        x += c.insets.left;
                        y += c.insets.top;
                    }// end if
                    final Dimension dim = comp.getPreferredSize();
                    final int w = (int)dim.getWidth();
                    final int h = (int)dim.getHeight();
                    // Without fill, the component keeps its preferred size, clipped to the cell
                    // minus its insets.
                    int compWidth = Math.min(availableWidth, w);
                    int compHeight = Math.min(availableHeight, h);
                    final ExtendedGridConstraints.FillMode fill = (c.fill != null) ? c.fill : ExtendedGridConstraints.FillMode.NONE;
                    if(fill == ExtendedGridConstraints.FillMode.HORIZONTAL || fill == ExtendedGridConstraints.FillMode.BOTH)
                    {
                        compWidth = availableWidth;
                    }// end if
                    if(fill == ExtendedGridConstraints.FillMode.VERTICAL || fill == ExtendedGridConstraints.FillMode.BOTH)
                    {
                        compHeight = availableHeight;
                    }// end if
                     // adjust for anchor
                    final ExtendedGridConstraints.Anchor anchor = (c.anchor != null) ? c.anchor : ExtendedGridConstraints.Anchor.CENTER;
                    // Extra space is zero or positive when fill is used, but it can be negative
                    // when the cell insets exceed the cell. In that case the anchor shifts the
                    // component up or left.
                    final int extraWidth = availableWidth - compWidth;
                    final int extraHeight = availableHeight - compHeight;
                    switch(anchor)
                    {
                        case PAGE_START:
                        case NORTH:
                        {
                            x += extraWidth / 2;
                            break;
                        }// end case
                        case FIRST_LINE_END:
                        case NORTHEAST:
                        {
                            x += extraWidth;
                            break;
                        }// end case
                        case EAST:
                        case LINE_END:
                        {
                            x += extraWidth;
                            y += extraHeight / 2;
                            break;
                        }// end case
                        case LAST_LINE_END:
                        case SOUTHEAST:
                        {
                            x += extraWidth;
                            y += extraHeight;
                            break;
                        }// end case
                        case PAGE_END:
                        case SOUTH:
                        {
                            x += extraWidth / 2;
                            y += extraHeight;
                            break;
                        }// end case
                        case LAST_LINE_START:
                        case SOUTHWEST:
                        {
                            y += extraHeight;
                            break;
                        }// end case
                        case LINE_START:
                        case WEST:
                        {
                            y += extraHeight / 2;
                            break;
                        }// end case
                        case FIRST_LINE_START:
                        case NORTHWEST:
                        {
                            break;
                        }// end case
                        case CENTER:
                        default:
                        {
                            x += extraWidth / 2;
                            y += extraHeight / 2;
                        }// end default
                    }// end switch
                    // setBounds is only called when something changed, which avoids needless
                    // invalidation and repaint.
                    if(comp.getX() != x || comp.getY() != y || comp.getWidth() != compWidth || comp.getHeight() != compHeight)
                    {
                        comp.setBounds(x, y, compWidth, compHeight);
                    }// end if
                }// end for
            }// end for
        }// end synchronized
    }// end layoutContainer

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager2#addLayoutComponent(java.awt.Component, java.lang.Object)
     */
    public void addLayoutComponent(final Component comp, final Object constraints)
    {
        if(comp == null)
        {
            throw new IllegalArgumentException("null component");
        }// end if
        if(constraints == null)
        {
            throw new IllegalArgumentException("null constraints");
        }// end if
        if(!(constraints instanceof ExtendedGridConstraints))
        {
            throw new IllegalArgumentException("constraints must be a ExtendedGridConstraints");
        }// end if
         // copy the constraints for safety.
        final ExtendedGridConstraints c = new ExtendedGridConstraints((ExtendedGridConstraints)constraints);
        // validate constraints.
        if(c.gridx < 0)
        {
            throw new IllegalArgumentException("x must be >= 0, but was " + c.gridx);
        }// end if
        // Columns are fixed at construction, so gridx is bounded. gridy has no upper bound because
        // rows grow on demand.
        if(c.gridx >= columnCount)
        {
            throw new IllegalArgumentException("x (" + c.gridx + ") must be < column count (" + columnCount + ")");
        }// end if
        if(c.gridy < 0)
        {
            throw new IllegalArgumentException("y must be >= 0, but was " + c.gridy);
        }// end if
        if(c.gridwidth <= 0)
        {
            throw new IllegalArgumentException("gridwidth must be > 0, but was " + c.gridwidth);
        }// end if
        if(c.gridheight <= 0)
        {
            throw new IllegalArgumentException("gridheight must be > 0, but was " + c.gridheight);
        }// end if
        final int stopColumn = c.gridx + c.gridwidth;
        if(stopColumn > columnCount)
        {
            throw new IllegalArgumentException("the grid width (" + c.gridwidth + ") is too large, " + " x + grid width > column count (" + c.gridx + "+" + c.gridwidth + " > " + columnCount);
        }// end if
        final int stopRow = c.gridy + c.gridheight;
        // A component may occupy only one area of the grid. This scan runs before any cell is
        // written.
        for(int i = 0; i < rowCount; i++)
        {
            for(int j = 0; j < columnCount; j++)
            {
                if(comp.equals(grid[i][j]))
                {
                    throw new IllegalArgumentException(comp + " is already in this layout " + "on row " + i + " column " + j);
                }// end if
            }// end for j
        }// end for i
        // Rows are grown before placement so the loop below can index up to stopRow - 1.
        ensureRowCount(stopRow);
        // place the component in the given values.
        for(int i = c.gridy; i < stopRow; i++)
        {
            for(int j = c.gridx; j < stopColumn; j++)
            {
                // If an occupied cell is found partway through, the cells already written for this
                // component stay set while the constraints are not stored.
                if(grid[i][j] != null)
                {
                    throw new IllegalArgumentException(grid[i][j] + " is already in this location, row " + i + " column " + j);
                }// end if
                grid[i][j] = comp;
            }// end for j
        }// end for i
         // store the constraints
        this.constraints[c.gridy][c.gridx] = c;
    }// end addLayoutComponent

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager2#maximumLayoutSize(java.awt.Container)
     */
    public Dimension maximumLayoutSize(final Container target)
    {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }// end maximumLayoutSize

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager2#getLayoutAlignmentX(java.awt.Container)
     */
    public float getLayoutAlignmentX(final Container target)
    {
        return 0.5f;
    }// end getLayoutAlignementX

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager2#getLayoutAlignmentY(java.awt.Container)
     */
    public float getLayoutAlignmentY(final Container target)
    {
        return 0.5f;
    }// end getLayoutAlignementY

    /*
     * (non-Javadoc)
     * @see java.awt.LayoutManager2#invalidateLayout(java.awt.Container)
     */
    public void invalidateLayout(final Container target)
    {
        // added to satisfy the LayoutManager2 interface
    }// end invalidateLayout

    public void dumpConstraints(final PrintStream out)
    {
        final int colwitdh = 40;
        // column header
        out.print(centerString("", 10));
        out.print(" | ");
        for(int j = 0; j < columnCount; j++)
        {
            out.print(centerString(String.valueOf("[" + weightsX[j] + "] " + columnWidths[j] + "px"), colwitdh));
            out.print("| ");
        }// end for
        out.println();
        // header separator.
        out.print("-----------+");
        for(int j = 0; j < columnCount; j++)
        {
            for(int i = 0; i < colwitdh + 1; i++)
            {
                out.print("-");
            }// end for
            out.print("+");
        }// end for
        out.println();
        // lines.
        for(int i = 0; i < rowCount; i++)
        {
            out.print(centerString(String.valueOf("[" + weightsY[i] + "] " + rowHeights[i] + "px"), 10));
            out.print(" : ");
            for(int j = 0; j < columnCount; j++)
            {
                final ExtendedGridConstraints c = constraints[i][j];
                String s = "-";
                if(c != null)
                {
                    final StringBuilder sb = new StringBuilder();
                    sb.append(c.gridwidth);
                    sb.append("x").append(c.gridheight);
                    sb.append(" ").append(c.anchor);
                    sb.append(" FILL_").append(c.fill);
                    if(c.insets != null)
                    {
                        sb.append(" [").append(c.insets.top).append(",").append(c.insets.left).append(",").append(c.insets.bottom).append(",").append(c.insets.right).append(']');
                    }// end if
                    s = sb.toString();
                }// end if
                out.print(centerString(s, colwitdh));
                out.print("| ");
            }// end for
            out.println();
        }// end for
         // separator
        out.print("-----------+");
        for(int j = 0; j < columnCount; j++)
        {
            for(int i = 0; i < colwitdh + 1; i++)
            {
                out.print("-");
            }// end for
            out.print("+");
        }// end for
        out.println();
        int tW = 0;
        for(int i = 0; i < columnCount; i++)
        {
            tW += columnWidths[i];
        }// end for
        int tH = 0;
        for(int i = 0; i < rowCount; i++)
        {
            tH += rowHeights[i];
        }// end for
        out.println("Total width : " + tW + " height: " + tH);
        for(int i = 0; i < rowCount; i++)
        {
            out.print(centerString(String.valueOf("[" + weightsY[i] + "] " + rowHeights[i] + "px"), 10));
            out.print(" : ");
            for(int j = 0; j < columnCount; j++)
            {
                final Component c = grid[i][j];
                String s = "-";
                if(c != null)
                {
                    final StringBuilder sb = new StringBuilder();
                    sb.append(c.getX());
                    sb.append(",").append(c.getY());
                    sb.append(" ").append(c.getWidth());
                    sb.append("x").append(c.getHeight());
                    if(c instanceof JComponent)
                    {
                        final JComponent jc = (JComponent)c;
                        final Insets in = jc.getInsets();
                        sb.append(" {");
                        sb.append(in.top).append(",");
                        sb.append(in.left).append(",");
                        sb.append(in.bottom).append(",");
                        sb.append(in.right);
                        sb.append("}");
                    }// end if
                    s = sb.toString();
                }// end if
                out.print(centerString(s, colwitdh));
                out.print("| ");
            }// end for
            out.println();
        }// end for
        out.println();
    }// end dumpConstraints

    /**
     * Center a string. (if it's too large, cut it to the needed size)
     * 
     * @param input the string.
     * @param width the needed width.
     * @return a string at the width size with the needed string at the center of it.
     */
    public static String centerString(final String input, final int width)
    {
        // avoid bad params
        String s = input;
        if(s == null)
            s = "";
        // if we're already at the length.
        if(s.length() >= width)
            return s.substring(0, width);
        final int totalPadding = width - s.length();
        // Odd padding puts the extra space on the right. For example, a width of 10 with a
        // 5-character string gives 2 spaces on the left and 3 on the right.
        final int leftPadding = totalPadding / 2;
        final int rightPadding = totalPadding - leftPadding;
        final StringBuilder result = new StringBuilder(width);
        // write the left padding.
        for(int i = 0; i < leftPadding; i++)
        {
            result.append(' ');
        }// end for
         // write the string.
        result.append(s);
        // write the right padding.
        for(int i = 0; i < rightPadding; i++)
        {
            result.append(' ');
        }// end for
        return result.toString();
    }// end centerString

    /**
     * @param comp
     * @return the constraints of the given component.
     */
    public ExtendedGridConstraints getConstraints(final Component comp)
    {
        if(comp == null)
            throw new IllegalArgumentException("null component");
        for(int i = 0; i < rowCount; i++)
        {
            for(int j = 0; j < columnCount; j++)
            {
                if(comp.equals(grid[i][j]))
                    return constraints[i][j];
            }// end for j
        }// end for i
        // An unknown component is treated as an error rather than returning null.
        throw new IllegalArgumentException("component not found");
    }

    /* ************************************************************************************************** */
    /**
     * the phase to compute
     */
    enum Phase
    {
        /**
         * In the MIN phase we compute the column widths & row heights in the case of a minimum size request. This is used when computing minimum
         * size.
         */
        MIN,
        /**
         * In the PREFS phase we compute the column widths & row heights in the case of a preferred size request. This is used when computing
         * preferred size.
         */
        PREFS,
        /**
         * in the layout phase we compute the column widths & row heights in the sense of a layout. This is used when laying out the container.
         */
        LAYOUT;
    }// end enum

    /**
     * the layout info for the grid.
     */
    static class LayoutInfo
    {
        /**
         * the width for each column. <br>
         * Note: use only within first step of computation. It may be different of the final values.
         */
        private int[] columnWidths;
        /**
         * the height for each row. <br>
         * Note: use only within first step of computation. It may be different of the final values.
         */
        private int[] rowHeights;
        /**
         * flag indicating if there are columns with dynamic widths. (whose column widths could be other than minimum or original width)
         */
        boolean hasDynamicWeightsX = false;
        /**
         * flag indicating if there are rows with dynamic heights. (whose row height could be other than minimum or original height)
         */
        boolean hasDynamicWeightsY = false;
        /**
         * effective weight for each column x.
         */
        int[] effectiveWeightsX;
        /**
         * the dimension of each component.
         */
        private Map<Component, Dimension> mapDimensions = new HashMap<Component, Dimension>();

        /**
         * Create a new instance of <code>LayoutInfo</code>.
         * 
         * @param rows    the number of rows.
         * @param columns the number of columns.
         */
        LayoutInfo(final int rows, final int columns)
        {
            columnWidths = new int[columns];
            rowHeights = new int[rows];
            effectiveWeightsX = new int[columns];
        }// end constructor

        /**
         * @param component the component.
         * @return the associated dimension.
         */
        public Dimension getDimension(final Component component)
        {
            return mapDimensions.get(component);
        }// end getDimension

        /**
         * @return the computed total height.
         */
        public int getTotalHeight()
        {
            int total = 0;
            for(final int h : rowHeights)
            {
                total += h;
            }// end for
            return total;
        }// end getTotalHeight

        /**
         * @return the computed total width.
         */
        public int getTotalWidth()
        {
            int total = 0;
            for(final int w : columnWidths)
            {
                total += w;
            }// end for
            return total;
        }// end getTotalWidth

        /**
         * Compute the effective weight on the X axis for each column.
         * 
         * @param grid     the grid to use in order to work on the components.
         * @param weightsX the weights for each column.
         */
        private void computeEffectiveWeightsX(final Component[][] grid, final int[] weightsX)
        {
            // Counts come from the array sizes passed to the constructor, which must match the
            // grid's rowCount and columnCount.
            final int rowCount = rowHeights.length;
            final int columnCount = columnWidths.length;
            for(int col = 0; col < columnCount; col++)
            {
                effectiveWeightsX[col] = 0;
                if(weightsX[col] == 0)
                {
                    continue;
                }// end if
                 // the weight only counts if the column holds
                 // a visible component.
                int row = 0;
                // One visible component anywhere in the column is enough. A column whose
                // components are all hidden behaves as if its weight were zero.
                for(row = 0; row < rowCount; row++)
                {
                    final Component comp = grid[row][col];
                    if((comp == null) || !comp.isVisible())
                    {
                        continue;
                    }// end if
                    effectiveWeightsX[col] = weightsX[col];
                    break;
                }// end for
            }// end for
        }// end computeEffectiveWeightsX

        /**
         * Compute the widths & heights for each row of columns corresponding to the given constraints.
         * 
         * @param grid        the grid to use in order to work on the components.
         * @param constraints the grid constraint to use.
         * @param weightsX    the weights for each column.
         * @param weightsY    the weights for each row.
         * @param parent      the parent container.
         * @param phase       the phase to compute.
         */
        public void computeWidthsAndHeights(final Component[][] grid, final ExtendedGridConstraints[][] constraints, final int[] weightsX, final int[] weightsY, final Container parent, final Phase phase)
        {
            final int rowCount = rowHeights.length;
            final int columnCount = columnWidths.length;
            // compute the dynamic weights of columns. (referenced columns)
            computeEffectiveWeightsX(grid, weightsX);
            for(int col = 0; col < columnCount; col++)
            {
                if(effectiveWeightsX[col] != 0)
                {
                    hasDynamicWeightsX = true;
                }// end if
            }// end for
             // to get dynamic weights on row.
            for(int row = 0; row < rowCount; row++)
            {
                // The row flag is set from the raw weight even when the row is empty.
                if(weightsY[row] != 0)
                {
                    hasDynamicWeightsY = true;
                }// end if
                for(int col = 0; col < columnCount; col++)
                {
                    final Component comp = grid[row][col];
                    if((comp == null) || !comp.isVisible())
                    {
                        continue;
                    }// end if
                    final ExtendedGridConstraints c = constraints[row][col];
                    if(c == null)
                    {
                        continue;
                    }// end if
                     // preferred/minimum size for the component
                    final Dimension dimension = !phase.equals(Phase.PREFS) ? comp.getMinimumSize() : comp.getPreferredSize();
                    int w = dimension.width;
                    int h = dimension.height;
                    // the relative insets are added.
                    if(c.insets != null)
                    {
                        w += c.insets.left + c.insets.right;
                        h += c.insets.top + c.insets.bottom;
                    }// end if
                    // The stored size includes the constraint insets.
                    mapDimensions.put(comp, new Dimension(w, h));
                    int previousW = columnWidths[col];
                    int previousH = rowHeights[row];
                    // calculate the width for each column and for each row.
                    if(w > columnWidths[col])
                    {
                        // single cell width.
                        if(c.gridwidth == 1)
                        {
                            columnWidths[col] = w;
                        }
                        // set the spanned columns width.
                        else
                        {
                            // compute the mean spanned width, plus one pixel.
                            final int calculatedW = (int)Math.ceil((double)w / c.gridwidth) + 1;
                            // A component spanning several columns only widens its first column,
                            // and only if that column has an effective weight. With w=101 over 2
                            // columns the first column asks for ceil(50.5)+1 = 52 pixels.
                            if(calculatedW > columnWidths[col])
                            {
                                // only applied to columns with an
                                // effective weight.
                                if(effectiveWeightsX[col] > 0)
                                {
                                    columnWidths[col] = calculatedW;
                                }// end if
                            }// end if
                        }// end if
                    }// end if
                    if(h > rowHeights[row])
                    {
                        // possible single-cell height.
                        if(c.gridheight == 1)
                        {
                            rowHeights[row] = h;
                        }
                        else
                        {
                            // compute the mean height, plus one pixel.
                            final int calculatedHeight = (int)Math.ceil((double)h / c.gridheight) + 1;
                            // A row-spanning component only raises the height of its first row,
                            // and only if that row has a positive weight. With h=30 over 3 rows
                            // the first row asks for ceil(10.0)+1 = 11 pixels.
                            if(calculatedHeight > rowHeights[row])
                            {
                                // only applied to rows with a
                                // positive weight.
                                if(weightsY[row] > 0)
                                {
                                    rowHeights[row] = calculatedHeight;
                                }// end if
                            }// end if
                        }// end if
                    }// end if
                }// end for
            }// end for
             // ensure that no row or column is negative (rare condition)
            for(int col = 0; col < columnCount; col++)
            {
                if(columnWidths[col] < 0)
                {
                    columnWidths[col] = 0;
                }// end if
            }// end for
            for(int row = 0; row < rowCount; row++)
            {
                if(rowHeights[row] < 0)
                {
                    rowHeights[row] = 0;
                }// end if
            }// end for
        }// end computeWidthsAndHeights

        /**
         * @return the column widths.
         */
        public int[] getColumnWidths()
        {
            return columnWidths;
        }// end getColumnWidths

        /**
         * @return the row heights.
         */
        public int[] getRowHeights()
        {
            return rowHeights;
        }// end getRowHeights

        /**
         * Dump the computed widths.
         * 
         * @param out the output stream.
         */
        public void dumpWidths(final PrintStream out)
        {
            out.print("Widths : ");
            for(final int w : columnWidths)
            {
                out.print(w);
                out.print("px ");
            }// end for
            out.println();
        }// end dumpWidths

        /**
         * Dump the computed heights.
         * 
         * @param out the output stream.
         */
        public void dumpHeights(final PrintStream out)
        {
            out.print("Heights : ");
            for(final int h : rowHeights)
            {
                out.print(h);
                out.print("px ");
            }// end for
            out.println();
        }// end dumpHeights

    }// end static class LayoutInfo
}// end class ExtendedGridLayout
