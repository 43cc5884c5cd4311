/*
 * Stores no values: its single column shows each row's number, counting from 1.
 */
package org.dalvivia.lightui.swing.spreadsheet;

import javax.swing.table.AbstractTableModel;

/**
 * One column holding the row numbers, from 1.
 */
public class RowHeaderTableModel extends AbstractTableModel {

    private int rowCount;

    public RowHeaderTableModel(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
        // Makes views re-read the new row count.
        this.fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return this.rowCount;
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Row index 0 shows 1 and index 4 shows 5, whatever the column.
        return rowIndex + 1;
    }
}
