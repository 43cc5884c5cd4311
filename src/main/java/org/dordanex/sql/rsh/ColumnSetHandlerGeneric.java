package org.dordanex.sql.rsh;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * Reads the distinct values of one column.
 * 
 * @param <T> the type of the values.
 */
public final class ColumnSetHandlerGeneric<T> implements ResultSetHandler<Set<T>> {

    private final int columnIndex;
    private final Class<T> clazz;

    /**
     * A new handler.
     * 
     * @param columnIndex the column, from 1.
     * @param clazz the type of the values.
     */
    public ColumnSetHandlerGeneric(final int columnIndex, final Class<T> clazz) {
        this.columnIndex = columnIndex;
        this.clazz = clazz;
    }

    @Override
    public Set<T> handle(final ResultSet rs) throws SQLException {
        // Duplicates are dropped and first-seen order is kept: values 3, 1, 3 give [3, 1]. All SQL
        // NULLs collapse into a single null element.
        final Set<T> res = new LinkedHashSet<T>();
        while (rs.next())
            res.add(this.clazz.cast(rs.getObject(this.columnIndex)));
        return res;
    }
}
