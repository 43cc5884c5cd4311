package org.dordanex.sql.model;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dordanex.sql.model.graph.Link;

/**
 * The tables of one schema, loaded from the JDBC metadata.
 */
public final class SQLSchema {

    private final DBRoot root;
    private final Map<String, SQLTable> tables = new LinkedHashMap<String, SQLTable>();

    SQLSchema(final DBRoot root) {
        this.root = root;
    }

    public final DBRoot getDBRoot() {
        return this.root;
    }

    public final String getName() {
        return this.root.getName();
    }

    final SQLTable getTableOrNull(final String name) {
        return this.tables.get(name);
    }

    final Collection<SQLTable> getTables() {
        return Collections.unmodifiableCollection(this.tables.values());
    }

    final void load(final DatabaseMetaData md) throws SQLException {
        final String name = this.getName();
        try (final ResultSet rs = md.getTables(null, name, "%", new String[] { "TABLE", "VIEW" })) {
            while (rs.next()) {
                final String tableName = rs.getString("TABLE_NAME");
                this.tables.put(tableName, new SQLTable(this.root, tableName));
            }
        }
        try (final ResultSet rs = md.getColumns(null, name, "%", "%")) {
            while (rs.next()) {
                final SQLTable t = this.tables.get(rs.getString("TABLE_NAME"));
                if (t != null) {
                    final SQLType type = new SQLType(rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"));
                    t.addField(new SQLField(t, rs.getString("COLUMN_NAME"), type, rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, rs.getString("COLUMN_DEF")));
                }
            }
        }
        for (final SQLTable t : this.tables.values()) {
            try (final ResultSet rs = md.getPrimaryKeys(null, name, t.getName())) {
                while (rs.next()) {
                    t.addPrimaryKey(rs.getString("COLUMN_NAME"));
                }
            }
            try (final ResultSet rs = md.getImportedKeys(null, name, t.getName())) {
                while (rs.next()) {
                    // only single-field foreign keys are links
                    if (rs.getInt("KEY_SEQ") == 1) {
                        final SQLField f = t.getField(rs.getString("FKCOLUMN_NAME"));
                        this.root.getDBSystemRoot().getGraph().addLink(new Link(f, rs.getString("PKTABLE_SCHEM"), rs.getString("PKTABLE_NAME")));
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "schema " + this.getName();
    }
}
