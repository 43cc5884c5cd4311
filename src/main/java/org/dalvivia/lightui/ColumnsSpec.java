package org.dalvivia.lightui;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a table and its sort.
 */
public class ColumnsSpec {

    private final List<ColumnSpec> columns;
    private final List<String> possibleColumnIds;
    /**
     * Starts empty, so getSortedIds returns null only after setSortedIds(null).
     */
    private List<SortSpec> sortedIds = new ArrayList<>();

    /**
     * @param columns the displayed columns.
     * @param possibleColumnIds the ids of the columns the user may add.
     */
    public ColumnsSpec(List<ColumnSpec> columns, List<String> possibleColumnIds) {
        // The lists are stored as given, not copied, so later changes by the caller show through
        // this spec.
        this.columns = columns;
        this.possibleColumnIds = possibleColumnIds;
    }

    public ColumnSpec getColumn(int index) {
        return this.columns.get(index);
    }

    public int getColumnCount() {
        return this.columns.size();
    }

    public List<String> getColumnsIds() {
        final List<String> res = new ArrayList<>(this.columns.size());
        for (final ColumnSpec c : this.columns) {
            res.add(c.getId());
        }
        return res;
    }

    public List<String> getPossibleColumnIds() {
        // This is the stored list itself, so a change made by the caller alters this spec.
        return this.possibleColumnIds;
    }

    /**
     * @return the default value of each column, in column order.
     */
    public List<Object> getDefaultValues() {
        final List<Object> res = new ArrayList<>(this.columns.size());
        for (final ColumnSpec c : this.columns) {
            res.add(c.getDefaultValue());
        }
        return res;
    }

    /**
     * @return the sort, the first column first.
     */
    public List<SortSpec> getSortedIds() {
        return this.sortedIds;
    }

    public void setSortedIds(List<SortSpec> sortedIds) {
        this.sortedIds = sortedIds;
    }
}
