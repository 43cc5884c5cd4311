/*
 * Wraps a workspace's SQL row, reading its NAME once when built and keeping the row for later use;
 * a null row throws at construction.
 */
package org.dalvivia.erp.core.edm;

import org.dordanex.sql.model.SQLRowAccessor;

public class Workspace {

    private final String name;
    private final SQLRowAccessor row;

    public Workspace(SQLRowAccessor row) {
        this.name = row.getString("NAME");
        this.row = row;
    }

    public SQLRowAccessor getRow() {
        return row;
    }

    public String getName() {
        return name;
    }
}
