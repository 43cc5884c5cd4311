package org.dordanex.sql.request;

import java.util.Set;

import org.dordanex.sql.model.SQLTable;

/**
 * An UPDATE of rows of a table.
 */
public interface IUpdate {

    public String getQuery();

    public SQLTable getTable();

    /**
     * @return the names of the updated fields.
     */
    public Set<String> getFieldsNames();
}
