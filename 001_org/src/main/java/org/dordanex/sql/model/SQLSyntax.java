package org.dordanex.sql.model;

/**
 * What differs from one database system to another in the SQL it accepts.
 */
public abstract class SQLSyntax {

    public static SQLSyntax get(final SQLSystem system) {
        if (system == SQLSystem.POSTGRESQL)
            return SQLSyntaxPG.INSTANCE;
        throw new IllegalArgumentException("Unsupported system : " + system);
    }

    private final SQLSystem system;

    protected SQLSyntax(final SQLSystem system) {
        this.system = system;
    }

    public final SQLSystem getSystem() {
        return this.system;
    }

    /**
     * Quotes an identifier, e.g. a table name.
     * 
     * @param id the identifier, e.g. <code>my"table</code>.
     * @return the quoted identifier, e.g. <code>"my""table"</code>.
     */
    public String quoteIdentifier(final String id) {
        return '"' + id.replace("\"", "\"\"") + '"';
    }

    /**
     * Quotes a string literal, for SQL that can't take parameters (e.g. DDL).
     * 
     * @param s the string, e.g. <code>it's</code>.
     * @return the literal, e.g. <code>'it''s'</code>, or <code>NULL</code>.
     */
    public String quoteString(final String s) {
        return s == null ? "NULL" : "'" + s.replace("'", "''") + "'";
    }

    /**
     * The SQL function giving the server version.
     * 
     * @return the function call.
     */
    public abstract String getVersionFunction();

    /**
     * Whether DDL statements take part in transactions.
     * 
     * @return <code>true</code> if a rollback undoes DDL.
     */
    public abstract boolean isDDLTransactional();
}
