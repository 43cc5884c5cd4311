package org.dordanex.sql.model;

import java.util.List;

import java.util.LinkedHashMap;

import java.util.Collection;

import java.util.ArrayList;

import java.time.Duration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.dordanex.sql.model.graph.DatabaseGraph;

/**
 * One database of a server, with its schemas ({@link DBRoot}) loaded from the database's own
 * metadata when first asked for.
 */
public final class DBSystemRoot extends DBStructureItem<DBSystemRoot> {

    private final SQLServer server;
    private final SQLDataSource ds;
    private final DatabaseGraph graph;
    /**
     * Schemas already loaded, by name. Only getRoot() touches it, under this object's lock.
     */
    private final Map<String, DBRoot> roots = new HashMap<String, DBRoot>();

    DBSystemRoot(final SQLServer server, final String name, final String url, final String login, final String password) {
        super(name);
        this.server = server;
        // One connection pool per database, closed by destroy().
        this.ds = new SQLDataSource(this, url, login, password);
        this.graph = new DatabaseGraph(this);
    }

    @Override
    public DBSystemRoot getDBSystemRoot() {
        return this;
    }

    public final SQLServer getServer() {
        return this.server;
    }

    public final SQLDataSource getDataSource() {
        return this.ds;
    }

    /**
     * Overrides the inherited version, which would call back into this method since
     * getDBSystemRoot() returns this.
     */
    @Override
    public final SQLSyntax getSyntax() {
        return SQLSyntax.get(this.server.getSQLSystem());
    }

    public final DatabaseGraph getGraph() {
        return this.graph;
    }

    /**
     * The schema with the passed name, its tables loaded on the first call.
     * 
     * @param name the name of the schema, e.g. "Common".
     * @return the schema, <code>null</code> if the database has none of that name.
     */
    public final synchronized DBRoot getRoot(final String name) {
        // Synchronized, so concurrent callers load a schema only once. A missing schema isn't
        // cached, so each call asks the database again and finds a schema created later.
        DBRoot res = this.roots.get(name);
        if (res == null) {
            try {
                res = this.ds.useConnection(new ConnectionHandlerNoSetup<DBRoot, SQLException>() {
                    @Override
                    public DBRoot handle(final SQLDataSource ds) throws SQLException {
                        final Connection c = ds.getBoundConnection();
                        // JDBC takes the name as a LIKE pattern, so '_' and '%' in it match any
                        // characters. An empty result means there is no such schema.
                        try (final ResultSet rs = c.getMetaData().getSchemas(null, name)) {
                            if (!rs.next())
                                return null;
                        }
                        // The check above and this load use the same bound connection.
                        final DBRoot root = new DBRoot(DBSystemRoot.this, name);
                        root.getSchema().load(c.getMetaData());
                        return root;
                    }
                });
            } catch (SQLException e) {
                // Wrapped unchecked so callers needn't handle SQLException. Nothing is cached on
                // failure.
                throw new IllegalStateException("Couldn't load " + name, e);
            }
            if (res != null)
                this.roots.put(name, res);
        }
        return res;
    }

    /**
     * Closes the connections of this database.
     */
    public final void destroy() {
        try {
            this.ds.close();
        } catch (SQLException e) {
            throw new IllegalStateException("Couldn't close " + this, e);
        }
    }

    @Override
    public String toString() {
        return this.getName() + "@" + this.server.getName();
    }

    /**
     * Only stored and returned. Nothing in this class reloads the structure on this period.
     */
    private Duration autoRefreshPeriod = null;

    /**
     * The names of the schemas of this database, without the system ones.
     * 
     * @return the names of the schemas.
     */
    public final List<String> getChildrenNames() {
        final List<String> res = new ArrayList<String>();
        // In SQL the pattern reads 'pg\_%'. The backslash makes the underscore literal, so only
        // names starting with "pg_" are dropped.
        for (final Object n : this.ds.executeCol("SELECT nspname FROM pg_namespace WHERE nspname not like 'pg\\_%' and nspname <> 'information_schema' ORDER BY nspname"))
            res.add((String) n);
        return res;
    }

    public final Map<String, String> getMetadata(final Collection<String> roots, final String name) {
        return this.getMetadata(roots, name, SQLSelect.LockStrength.NONE);
    }

    /**
     * A metadata value of each schema.
     * 
     * @param roots the names of the schemas.
     * @param name the name of the value.
     * @param lock how to lock the rows of the values.
     * @return for each schema its value, <code>null</code> if it has none.
     */
    public final Map<String, String> getMetadata(final Collection<String> roots, final String name, final SQLSelect.LockStrength lock) {
        // Keeps the order of roots. A repeated name keeps a single entry.
        final Map<String, String> res = new LinkedHashMap<String, String>();
        for (final String root : roots)
            res.put(root, this.getRoot(root).getMetadata(name, lock));
        return res;
    }

    /**
     * Whether locking a row for update locks its whole table.
     * 
     * @return <code>false</code>, PostgreSQL locks rows.
     */
    public final boolean locksWholeTable() {
        return false;
    }

    /**
     * How often the structure is reloaded in the background.
     * 
     * @return the period, <code>null</code> if never.
     */
    public final synchronized Duration getAutoRefreshPeriod() {
        return this.autoRefreshPeriod;
    }

    public final synchronized void setAutoRefreshPeriod(final Duration period) {
        this.autoRefreshPeriod = period;
    }

    public final void disableAutoRefresh() {
        this.setAutoRefreshPeriod(null);
    }

    /**
     * Waits for a background reload of the structure to finish. The structure is only reloaded
     * on demand (see {@link DBRoot#refetch()}), so there's none to wait for.
     */
    public final void waitForAsynchronousRefresh() {
    }
}
