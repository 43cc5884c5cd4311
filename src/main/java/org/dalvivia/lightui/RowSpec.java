package org.dalvivia.lightui;

/**
 * Describes the values of the rows of a table : the ids of its columns in order.
 */
public class RowSpec {

    private String tableId;
    /**
     * Column ids in column order; null until setIds is called.
     */
    private String[] ids;

    public RowSpec() {
        super();
    }

    public String getTableId() {
        return this.tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String[] getIds() {
        return this.ids;
    }

    public void setIds(String[] ids) {
        this.ids = ids;
    }
}
