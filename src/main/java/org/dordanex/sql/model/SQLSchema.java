/*
 * Loads one schema's tables and views, their columns, primary keys and foreign keys from JDBC
 * metadata, keyed by table name in database order. load reads the tables first, so that the column
 * and key passes can attach to them. Each foreign key with exactly one column becomes a link in
 * the graph of the system root. reload removes the graph links of the current tables before
 * clearing and loading again.
 */
package org.dordanex.sql.model;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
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
                // Columns of a table missing from the first pass get a null lookup and are
                // skipped.
                final SQLTable t = this.tables.get(rs.getString("TABLE_NAME"));
                if (t != null) {
                    final SQLType type = new SQLType(rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"));
                    // Only columnNoNulls counts as not nullable, so a column whose nullability is
                    // unknown is treated as nullable.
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
            // only single-field foreign keys are links
            final Map<String, List<Link>> linksByName = new LinkedHashMap<String, List<Link>>();
            try (final ResultSet rs = md.getImportedKeys(null, name, t.getName())) {
                while (rs.next()) {
                    // getField throws IllegalArgumentException if the key column was not loaded
                    // for this table.
                    final SQLField f = t.getField(rs.getString("FKCOLUMN_NAME"));
                    // Rows are grouped by constraint name: a key over two columns gives a list of
                    // two links, which the loop below skips.
                    linksByName.computeIfAbsent(rs.getString("FK_NAME"), k -> new ArrayList<Link>()).add(new Link(f, rs.getString("PKTABLE_SCHEM"), rs.getString("PKTABLE_NAME")));
                }
            }
            for (final List<Link> links : linksByName.values()) {
                if (links.size() == 1)
                    this.root.getDBSystemRoot().getGraph().addLink(links.get(0));
            }
        }
    }

    @Override
    public String toString() {
        return "schema " + this.getName();
    }

    final void reload(final DatabaseMetaData md) throws SQLException {
        // The links must be removed while the old tables are still listed, because the clear below
        // drops the only references to them.
        for (final SQLTable t : this.tables.values())
            this.root.getDBSystemRoot().getGraph().removeLinks(t);
        this.tables.clear();
        this.load(md);
    }

    /**
     * Reloads the structure after it changed.
     */
    public final void updateVersion() {
        this.root.refetch();
    }
}
