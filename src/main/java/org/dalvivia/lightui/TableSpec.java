package org.dalvivia.lightui;

import java.util.ArrayList;
import java.util.List;

/**
 * A table : its columns, rows, selection and search.
 */
public class TableSpec {

    private final ColumnsSpec columns;
    /**
     * Content and selection start empty and can be replaced; the columns are fixed at
     * construction.
     */
    private TableContent content = new TableContent();
    private RowSelectionSpec selection = new RowSelectionSpec();
    /**
     * Final, so callers change the search parameters in place rather than replacing the list.
     */
    private final List<Object> searchParameters = new ArrayList<>();

    public TableSpec(ColumnsSpec columns) {
        this.columns = columns;
    }

    public ColumnsSpec getColumns() {
        return this.columns;
    }

    public TableContent getContent() {
        return this.content;
    }

    public void setContent(TableContent content) {
        this.content = content;
    }

    public RowSelectionSpec getSelection() {
        return this.selection;
    }

    public void setSelection(RowSelectionSpec selection) {
        this.selection = selection;
    }

    /**
     * @return the search parameters, a search panel is shown if not empty.
     */
    public List<Object> getSearchParameters() {
        return this.searchParameters;
    }
}
