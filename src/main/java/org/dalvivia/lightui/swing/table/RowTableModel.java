package org.dalvivia.lightui.swing.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.dalvivia.lightui.ColumnsSpec;
import org.dalvivia.lightui.Row;

/**
 * The rows of a LightTable. Rows not loaded yet are rows without id nor values.
 */
public class RowTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;
    private final ColumnsSpec spec;
    private final List<Row> rows = new ArrayList<>();

    public RowTableModel(ColumnsSpec spec) {
        this.spec = spec;
    }

    @Override
    public int getRowCount() {
        return this.rows.size();
    }

    @Override
    public int getColumnCount() {
        return this.spec.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return this.spec.getColumn(column).getColumnName();
    }

    @Override
    public Class<?> getColumnClass(int column) {
        final Class<?> c = this.spec.getColumn(column).getValueClass();
        return c == null ? Object.class : c;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        final List<Object> values = this.rows.get(rowIndex).getValues();
        // A row may hold fewer values than there are columns, and the missing cells read as null.
        return columnIndex < values.size() ? values.get(columnIndex) : null;
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        final List<Object> values = this.rows.get(rowIndex).getValues();
        // Pads the row with nulls so a cell past its end can be set. For example, setting column 3
        // on a row of two values first adds two nulls.
        while (values.size() <= columnIndex) {
            values.add(null);
        }
        values.set(columnIndex, value);
        this.fireTableCellUpdated(rowIndex, columnIndex);
    }

    public Row getRow(int index) {
        return this.rows.get(index);
    }

    public void add(Row row) {
        this.insert(this.rows.size(), row);
    }

    public void add(List<Row> rows) {
        this.insert(this.rows.size(), rows);
    }

    public void insert(int index, Row row) {
        this.insert(index, Arrays.asList(row));
    }

    public void insert(int index, List<Row> newRows) {
        // An empty list returns early, because otherwise the event would end at index - 1, before
        // it starts.
        if (newRows.isEmpty())
            return;
        this.rows.addAll(index, newRows);
        this.fireTableRowsInserted(index, index + newRows.size() - 1);
    }

    /**
     * Set the row count : rows not loaded are added at the end, or the last rows are removed.
     * 
     * @param count the new count.
     */
    public void ensureRowCount(int count) {
        final int old = this.rows.size();
        if (count > old) {
            for (int i = old; i < count; i++) {
                this.rows.add(new Row(null, 0));
            }
            this.fireTableRowsInserted(old, count - 1);
        } else if (count < old) {
            // Clearing the sublist view drops the whole tail in one step.
            this.rows.subList(count, old).clear();
            this.fireTableRowsDeleted(count, old - 1);
        }
    }

    /**
     * Replace the rows from offset by the passed ones, adding rows at the end if needed.
     * 
     * @param newRows the rows.
     * @param offset the index of the first one.
     */
    public void setRows(List<Row> newRows, int offset) {
        if (newRows.isEmpty())
            return;
        // This only grows the model. For example, 5 rows, offset 8 and 3 new rows grow it to 11,
        // and placeholders fill rows 5 to 10 before rows 8 to 10 are replaced.
        this.ensureRowCount(Math.max(this.rows.size(), offset + newRows.size()));
        for (int i = 0; i < newRows.size(); i++) {
            this.rows.set(offset + i, newRows.get(i));
        }
        // The inserted rows already had their event from ensureRowCount, and this one tells
        // listeners that their contents changed.
        this.fireTableRowsUpdated(offset, offset + newRows.size() - 1);
    }

    public void removeRows(int[] indexes) {
        final int[] sorted = indexes.clone();
        Arrays.sort(sorted);
        // Removing from the highest index down keeps the lower indexes valid. Indexes must be
        // distinct, since a duplicate removes the row that slid into its place.
        for (int i = sorted.length - 1; i >= 0; i--) {
            this.rows.remove(sorted[i]);
            this.fireTableRowsDeleted(sorted[i], sorted[i]);
        }
    }

    /**
     * Move rows one place up or down. Nothing moves if a row would leave the table.
     * 
     * @param indexes the indexes of the rows.
     * @param down <code>true</code> to move them down.
     */
    public void move(int[] indexes, boolean down) {
        if (indexes.length == 0)
            return;
        final int[] sorted = indexes.clone();
        Arrays.sort(sorted);
        // All or nothing: if the last row would go down or the first row would go up, no row
        // moves.
        if (down ? sorted[sorted.length - 1] >= this.rows.size() - 1 : sorted[0] <= 0)
            return;
        if (down) {
            // Going from the bottom lets adjacent rows move as a block. For example, rows 2 and 3
            // go to 3 and 4.
            for (int i = sorted.length - 1; i >= 0; i--) {
                this.rows.add(sorted[i] + 1, this.rows.remove(sorted[i]));
            }
        } else {
            for (final int index : sorted) {
                this.rows.add(index - 1, this.rows.remove(index));
            }
        }
        // The row count is unchanged, so one update spans the moved rows and their neighbours.
        this.fireTableRowsUpdated(Math.max(0, sorted[0] - 1), Math.min(this.rows.size() - 1, sorted[sorted.length - 1] + 1));
    }
}
