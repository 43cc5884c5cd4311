package org.dordanex.sql.rsh;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.ResultSetHandler;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLTable;

/**
 * Reads each row of a result set as a {@link SQLRow} of one table, keyed by column label.
 */
public final class SQLRowListRSH implements ResultSetHandler<List<SQLRow>> {

    private final SQLTable table;

    public SQLRowListRSH(final SQLTable table) {
        this.table = table;
    }

    @Override
    public List<SQLRow> handle(final ResultSet rs) throws SQLException {
        final ResultSetMetaData md = rs.getMetaData();
        final List<SQLRow> res = new ArrayList<SQLRow>();
        while (rs.next()) {
            final Map<String, Object> values = new LinkedHashMap<String, Object>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                values.put(md.getColumnLabel(i), rs.getObject(i));
            }
            res.add(new SQLRow(this.table, values));
        }
        return res;
    }
}
