package org.dordanex.sql.model;

import java.util.List;

import org.dordanex.sql.rsh.SQLRowListRSH;

/**
 * Executes a {@link SQLSelect} and reads its rows as {@link SQLRow} of the table of its first
 * field.
 */
public final class SQLSelectHandlerBuilder {

    private final SQLSelect sel;

    public SQLSelectHandlerBuilder(final SQLSelect sel) {
        this.sel = sel;
    }

    /**
     * Executes the select.
     * 
     * @return the rows, each holding the selected fields.
     */
    public final List<SQLRow> execute() {
        // Needs at least one field added with addSelect(SQLField) or addAllSelect, otherwise
        // get(0) throws. The rows are read as rows of the table of that first field.
        final SQLTable t = this.sel.getSelectFields().get(0).getTable();
        // Parameters are passed in the order of the ? in the request.
        return t.getDBSystemRoot().getDataSource().execute(this.sel.asString(), new SQLRowListRSH(t), this.sel.getParameters().toArray());
    }
}
