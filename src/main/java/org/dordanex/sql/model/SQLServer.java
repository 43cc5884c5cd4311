package org.dordanex.sql.model;

/**
 * A database server, e.g. a PostgreSQL instance reached at "127.0.0.1:5432".
 */
public final class SQLServer {

    private final SQLSystem system;
    private final String name;

    /**
     * Creates a server.
     * 
     * @param system the kind of server.
     * @param name host and optional port, e.g. "127.0.0.1:5432".
     */
    public SQLServer(final SQLSystem system, final String name) {
        this.system = system;
        this.name = name;
    }

    public final SQLSystem getSQLSystem() {
        return this.system;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Connects to one database of this server.
     * 
     * @param dbName the database name.
     * @param login the role.
     * @param password its password.
     * @return the database.
     */
    public final DBSystemRoot getSystemRoot(final String dbName, final String login, final String password) {
        final String url = "jdbc:" + this.system.getJDBCName() + "://" + this.name + "/" + dbName;
        return new DBSystemRoot(this, dbName, url, login, password);
    }

    @Override
    public String toString() {
        return this.system + "@" + this.name;
    }
}
