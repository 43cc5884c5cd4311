package org.dalvivia.erp.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.dordanex.sql.model.DBSystemRoot;
import org.dordanex.sql.utils.SQLUtils;

/**
 * A database made from the schema files and a few rows : a common schema (users anne, paul
 * limited to company 2, luc disabled; companies 1 and 2) and the schema of company 1. Connection
 * from -Dtest.db.server, test.db.name, test.db.user, test.db.password, by default what .ci/run
 * creates.
 */
public final class TestDatabase {

    /**
     * Drops and creates the test schemas, company 1 living in <code>company</code>.
     * 
     * @param common the common schema.
     * @param company the schema of company 1.
     * @return a configuration whose common root is <code>common</code>.
     * @throws IOException if a script cannot be read.
     * @throws SQLException if a script fails.
     */
    public static ComptaPropsConfiguration create(final String common, final String company) throws IOException, SQLException {
        final ComptaPropsConfiguration conf = new ComptaPropsConfiguration(getProperties(NAME, common));
        final DBSystemRoot sysRoot = conf.getSystemRoot();
        SQLUtils.executeScript("DROP SCHEMA IF EXISTS \"" + common + "\" CASCADE; DROP SCHEMA IF EXISTS \"" + company + "\" CASCADE;"
                + "CREATE SCHEMA \"" + common + "\"; CREATE SCHEMA \"" + company + "\";"
                + "SET search_path TO \"" + common + "\";" + read("/org/dalvivia/erp/config/common.sql") + read("test-common-rows.sql")
                + "UPDATE \"SOCIETE_COMMON\" SET \"DATABASE_NAME\" = '" + company + "' WHERE \"ID\" = 1;"
                + "SET search_path TO \"" + company + "\";" + read("/org/dalvivia/erp/config/company.sql") + read("test-company-rows.sql")
                + "RESET search_path;", sysRoot);
        return conf;
    }

    /** The database of the tests. */
    public static final String NAME = System.getProperty("test.db.name", "erp_test");
    private static final String SERVER = System.getProperty("test.db.server", "127.0.0.1:5432");
    private static final String USER = System.getProperty("test.db.user", "erp");
    private static final String PASSWORD = System.getProperty("test.db.password", "erp");

    /**
     * @param dbName a database.
     * @param common the common schema.
     * @return the settings of a configuration of <code>dbName</code> whose common root is
     *         <code>common</code>.
     */
    public static Properties getProperties(final String dbName, final String common) {
        final Properties props = new Properties();
        props.setProperty("server.ip", SERVER);
        props.setProperty("systemRoot", dbName);
        props.setProperty("login", USER);
        props.setProperty("password", PASSWORD);
        props.setProperty("base.root", common);
        return props;
    }

    public static Connection connect(final String dbName) throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://" + SERVER + "/" + dbName, USER, PASSWORD);
    }

    /**
     * Creates a database of its own (the user needs CREATEDB).
     * 
     * @param prefix the start of its name, a unique suffix follows.
     * @param sql executed in it.
     * @return its name.
     * @throws SQLException if it cannot be created.
     */
    public static String createDatabase(final String prefix, final String sql) throws SQLException {
        final String name = prefix + Long.toHexString(System.nanoTime());
        try (final Connection c = connect(NAME); final Statement stmt = c.createStatement()) {
            stmt.execute("CREATE DATABASE " + name);
        }
        try (final Connection c = connect(name); final Statement stmt = c.createStatement()) {
            stmt.execute(sql);
        }
        return name;
    }

    public static void dropDatabase(final String name) throws SQLException {
        try (final Connection c = connect(NAME); final Statement stmt = c.createStatement()) {
            stmt.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
        }
    }

    public static String read(final String name) throws IOException {
        try (final InputStream in = TestDatabase.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
