package org.dalvivia.erp.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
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
        final ComptaPropsConfiguration conf = new ComptaPropsConfiguration(getProperties(common));
        final DBSystemRoot sysRoot = conf.getSystemRoot();
        SQLUtils.executeScript("DROP SCHEMA IF EXISTS \"" + common + "\" CASCADE; DROP SCHEMA IF EXISTS \"" + company + "\" CASCADE;"
                + "CREATE SCHEMA \"" + common + "\"; CREATE SCHEMA \"" + company + "\";"
                + "SET search_path TO \"" + common + "\";" + read("/org/dalvivia/erp/config/common.sql") + read("test-common-rows.sql")
                + "UPDATE \"SOCIETE_COMMON\" SET \"DATABASE_NAME\" = '" + company + "' WHERE \"ID\" = 1;"
                + "SET search_path TO \"" + company + "\";" + read("/org/dalvivia/erp/config/company.sql") + read("test-company-rows.sql")
                + "RESET search_path;", sysRoot);
        return conf;
    }

    /**
     * @param common the common schema.
     * @return the settings of a configuration whose common root is <code>common</code>.
     */
    static Properties getProperties(final String common) {
        final Properties props = new Properties();
        props.setProperty("server.ip", System.getProperty("test.db.server", "127.0.0.1:5432"));
        props.setProperty("systemRoot", System.getProperty("test.db.name", "erp_test"));
        props.setProperty("login", System.getProperty("test.db.user", "erp"));
        props.setProperty("password", System.getProperty("test.db.password", "erp"));
        props.setProperty("base.root", common);
        return props;
    }

    private static String read(final String name) throws IOException {
        try (final InputStream in = TestDatabase.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
