/*
 * Reads result sets into SQLRow objects of a single table, either with every column keyed by its
 * label or, with the nested handler, with only a chosen list of columns. The static execute runs a
 * select through the data source of its only table and hands the result set to a new handler.
 */
package org.dordanex.sql.rsh;

import org.dordanex.sql.model.SQLSelect;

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
            // JDBC numbers columns from 1; the label rather than the name keys each value, so an
            // alias in the select becomes the key, and a repeated label keeps the last column's
            // value.
            for (int i = 1; i <= md.getColumnCount(); i++) {
                values.put(md.getColumnLabel(i), rs.getObject(i));
            }
            res.add(new SQLRow(this.table, values));
        }
        return res;
    }

    public static SQLRowListRSH get(final SQLTable t) {
        return new SQLRowListRSH(t);
    }

    /**
     * Executes a select of one table.
     * 
     * @param sel the select.
     * @return the rows.
     */
    public static List<SQLRow> execute(final SQLSelect sel) {
        // A select over zero or several tables is refused, since all rows are built for the one
        // table whose data source runs the query.
        if (sel.getTables().size() != 1)
            throw new IllegalArgumentException("Not one table : " + sel.getTables());
        final SQLTable t = sel.getTables().iterator().next();
        return t.getDBSystemRoot().getDataSource().execute(sel.asString(), get(t), sel.getParameters().toArray());
    }

    /**
     * Reads rows, keeping only some columns.
     */
    public static final class RSH implements ResultSetHandler<List<SQLRow>> {
        private final SQLTable table;
        private final List<String> fields;

        public RSH(final SQLTable table, final List<String> fields) {
            this.table = table;
            this.fields = fields;
        }

        @Override
        public List<SQLRow> handle(final ResultSet rs) throws SQLException {
            final List<SQLRow> res = new ArrayList<SQLRow>();
            while (rs.next()) {
                final Map<String, Object> values = new LinkedHashMap<String, Object>();
                // Only the listed columns are read, by label and in list order; a name absent from
                // the result set makes getObject throw SQLException.
                for (final String f : this.fields)
                    values.put(f, rs.getObject(f));
                res.add(new SQLRow(this.table, values));
            }
            return res;
        }
    }
}
