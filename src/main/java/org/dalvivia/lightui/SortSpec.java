package org.dalvivia.lightui;

/**
 * The sort of a table on a column.
 */
public class SortSpec {

    private final String columnId;
    private final String type;

    /**
     * @param columnId the id of the column.
     * @param type "asc" or "desc".
     */
    public SortSpec(String columnId, String type) {
        this.columnId = columnId;
        // Stored as given; nothing here rejects a type other than asc or desc.
        this.type = type;
    }

    public String getColumnId() {
        return this.columnId;
    }

    public String getType() {
        return this.type;
    }

    @Override
    public String toString() {
        return this.columnId + " " + this.type;
    }
}
