package org.dordanex.sql.model;

/**
 * The PostgreSQL syntax.
 */
final class SQLSyntaxPG extends SQLSyntax {

    static final SQLSyntaxPG INSTANCE = new SQLSyntaxPG();

    private SQLSyntaxPG() {
        super(SQLSystem.POSTGRESQL);
    }

    @Override
    public String quoteString(final String s) {
        // standard_conforming_strings is on since 9.1, but E'' works whatever its value
        return s == null ? "NULL" : "E'" + s.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    @Override
    public String getVersionFunction() {
        return "version()";
    }

    @Override
    public boolean isDDLTransactional() {
        return true;
    }
}
