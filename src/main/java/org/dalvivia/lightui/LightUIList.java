package org.dalvivia.lightui;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of rows, some of them selected.
 */
public class LightUIList extends LightUIElement {

    private static final long serialVersionUID = 1L;

    private final List<LightUIListRow> rows;
    /**
     * Filled by copying, so later changes to the list given to setSelectedRowIds have no effect
     * here.
     */
    private final List<Long> selectedRowIds = new ArrayList<>();

    /**
     * @param rows the rows, kept as is : rows added to it later are shown.
     */
    public LightUIList(List<LightUIListRow> rows) {
        super();
        this.setType(TYPE_LIST);
        this.rows = rows;
    }

    public List<LightUIListRow> getRows() {
        return this.rows;
    }

    public List<Long> getSelectedRowIds() {
        return this.selectedRowIds;
    }

    /**
     * The ids replace the selection; they aren't merged into it. A null list throws
     * NullPointerException after the selection is already cleared.
     */
    public void setSelectedRowIds(List<Long> ids) {
        this.selectedRowIds.clear();
        this.selectedRowIds.addAll(ids);
    }
}
