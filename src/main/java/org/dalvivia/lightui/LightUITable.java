package org.dalvivia.lightui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dordanex.utils.text.DateProp;
import org.dordanex.utils.text.DateTimeSkeleton;

/**
 * A table, described by its {@link TableSpec}. With dynamic load the UI context asks its rows by
 * bulks (see {@link #getRowsBulk(int, int)}).
 */
public class LightUITable extends LightUIElement {

    private static final long serialVersionUID = 1L;

    // formats of the date and time values of the cells
    public static final DateTimeSkeleton DEFAULT_DATE_FORMAT = DateProp.SHORT_DATE_SKELETON;
    public static final DateTimeSkeleton DEFAULT_TIME_FORMAT = DateProp.TIME_SKELETON;
    public static final DateTimeSkeleton DEFAULT_DATETIME_FORMAT = DateProp.SHORT_DATETIME_SKELETON;

    private TableSpec tableSpec;
    private boolean dynamicLoad;

    public LightUITable() {
        this(null);
    }

    public LightUITable(String id) {
        super(id);
        this.setType(TYPE_TABLE);
    }

    public TableSpec getTableSpec() {
        return this.tableSpec;
    }

    public void setTableSpec(TableSpec tableSpec) {
        this.tableSpec = tableSpec;
    }

    public boolean isDynamicLoad() {
        return this.dynamicLoad;
    }

    public void setDynamicLoad(boolean dynamicLoad) {
        this.dynamicLoad = dynamicLoad;
    }

    /**
     * @return the number of rows of the content.
     */
    public int getRowsCount() {
        // No spec or no content counts as 0 rows. getRowsBulk then returns an empty bulk.
        if (this.tableSpec == null || this.tableSpec.getContent() == null) {
            return 0;
        }
        return this.tableSpec.getContent().getRowsCount();
    }

    /**
     * The rows from offset, at most size of them.
     * 
     * @param offset the index of the first row.
     * @param size the maximum number of rows.
     * @return the rows with the total number of rows.
     */
    public RowsBulk getRowsBulk(int offset, int size) {
        final int total = this.getRowsCount();
        final List<Row> rows;
        // An offset at or past the end gives an empty list, not an exception.
        if (offset >= total) {
            rows = Collections.emptyList();
        } else {
            // The end is clamped to the total: total 25, offset 20, size 10 gives rows 20 to 24.
            // The copy keeps the bulk apart from later changes to the content.
            rows = new ArrayList<>(this.tableSpec.getContent().getRows().subList(offset, Math.min(total, offset + size)));
        }
        return new RowsBulk(rows, offset, total, false);
    }

    /**
     * @return the ids of the selected rows.
     */
    public List<Integer> getSelectedIds() {
        if (this.tableSpec == null || this.tableSpec.getSelection() == null) {
            return Collections.emptyList();
        }
        // No spec or no selection gives an empty list.
        return this.tableSpec.getSelection().getIds();
    }

    /**
     * Set the sort chosen by the user.
     */
    public void setSortedIds(List<SortSpec> sortedIds) {
        // Needs a table spec. With none this throws NullPointerException.
        this.tableSpec.getColumns().setSortedIds(sortedIds);
    }
}
