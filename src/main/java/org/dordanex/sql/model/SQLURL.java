/*
 * Wraps a JDBC URL string without checking it; asString and toString both return it unchanged.
 */
package org.dordanex.sql.model;

/**
 * The JDBC URL of a database.
 */
public final class SQLURL {

    private final String url;

    public SQLURL(final String url) {
        this.url = url;
    }

    public final String asString() {
        return this.url;
    }

    @Override
    public String toString() {
        return this.asString();
    }
}
