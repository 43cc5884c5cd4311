/*
 * Reads each row of a result set into a new SQLRowValues of the handler's table, putting every
 * column under its label; instances come only from get, as the constructor is private.
 */
package org.dordanex.sql.rsh;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLTable;

/**
 * Reads rows as values.
 */
public final class SQLRowValuesListRSH extends AbstractRowRSH<SQLRowValues> {

    public static SQLRowValuesListRSH get(final SQLTable t) {
        return new SQLRowValuesListRSH(t);
    }

    private SQLRowValuesListRSH(final SQLTable t) {
        super(t);
    }

    @Override
    public List<SQLRowValues> handle(final ResultSet rs) throws SQLException {
        final ResultSetMetaData md = rs.getMetaData();
        final List<SQLRowValues> res = new ArrayList<SQLRowValues>();
        while (rs.next()) {
            final SQLRowValues vals = new SQLRowValues(this.getTable());
            // JDBC numbers columns from 1 to the count, hence the bounds.
            for (int i = 1; i <= md.getColumnCount(); i++)
                vals.put(md.getColumnLabel(i), rs.getObject(i));
            res.add(vals);
        }
        return res;
    }
}
