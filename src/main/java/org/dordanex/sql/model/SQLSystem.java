package org.dordanex.sql.model;

/**
 * The database systems the framework can talk to.
 */
public enum SQLSystem {
    /**
     * The constant name shows in SQLServer.toString(). The argument is the JDBC sub-protocol.
     */
    POSTGRESQL("postgresql");

    private final String jdbcName;

    private SQLSystem(final String jdbcName) {
        this.jdbcName = jdbcName;
    }

    /**
     * The name of this system in JDBC URLs, e.g. "postgresql".
     * 
     * @return the JDBC sub-protocol.
     */
    public final String getJDBCName() {
        return this.jdbcName;
    }
}
