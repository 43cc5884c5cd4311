package org.dalvivia.lightui;

/**
 * Lays out labelled elements in a panel, in a given number of columns : each column is a label
 * followed by its element.
 */
public class FormLayouter {

    private final LightUIPanel panel;
    private final int columns;
    private LightUILine line;
    private int usedColumns;

    public FormLayouter(LightUIPanel panel, int columns) {
        if (columns < 1) {
            throw new IllegalArgumentException("at least one column : " + columns);
        }
        this.panel = panel;
        this.columns = columns;
    }

    /**
     * Add a label and its element in the next column.
     */
    public void add(String label, LightUIElement element) {
        this.add(label, element, 1);
    }

    /**
     * Add a label and its element spanning width columns, on a new line if they don't fit in the
     * current one.
     * 
     * @param label the label.
     * @param element the element.
     * @param width the number of columns, 0 (or more than the column count) for a whole line.
     */
    public void add(String label, LightUIElement element, int width) {
        // A width of 0 or less, or of the column count or more, takes the whole line. For example,
        // with 3 columns a width of 5 spans 3.
        final boolean wholeLine = width <= 0 || width >= this.columns;
        final int span = wholeLine ? this.columns : width;
        // Starts a new line when none is open or the span would overflow. For example, with 3
        // columns and 2 used, a pair of width 2 goes on a new line.
        if (this.line == null || this.usedColumns + span > this.columns) {
            this.newLine();
        }
        final LightUILabel l = new LightUILabel(label);
        l.setHorizontalAlignment(LightUIElement.HALIGN_RIGHT);
        this.line.addChild(l);
        // Each column holds a label cell and an element cell, so the element takes the other
        // 2*span-1 cells. A span of 2 gives width 3.
        this.addElement(element, span * 2 - 1);
        this.usedColumns += span;
        if (wholeLine) {
            // The next add then starts a fresh line.
            this.line = null;
        }
    }

    /**
     * Add a label on its own line then the element below it, both spanning width columns.
     * 
     * @param label the label.
     * @param element the element.
     * @param width the number of columns, 0 (or more than the column count) for a whole line.
     */
    public void addBordered(String label, LightUIElement element, int width) {
        final int span = width <= 0 || width >= this.columns ? this.columns : width;
        this.newLine();
        final LightUILabel l = new LightUILabel(label);
        // With no element beside it, the label takes both cells of each column.
        l.setGridWidth(span * 2);
        this.line.addChild(l);
        this.newLine();
        this.addElement(element, span * 2);
        this.line = null;
    }

    private void addElement(LightUIElement element, int gridWidth) {
        element.setGridWidth(gridWidth);
        element.setFillWidth(true);
        element.setWeightX(1);
        this.line.addChild(element);
    }

    private void newLine() {
        this.line = new LightUILine();
        // Each line starts with no column used.
        this.usedColumns = 0;
        this.panel.addLine(this.line);
    }
}
