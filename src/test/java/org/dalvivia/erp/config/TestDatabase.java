package org.dalvivia.erp.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Properties;

import org.dordanex.sql.model.DBSystemRoot;
import org.dordanex.sql.utils.SQLUtils;

/**
 * A database made from the schema files and a few rows : schema TestCommon (users anne, paul
 * limited to company 2, luc disabled; companies 1 and 2) and TestCompany (company 1). Connection
 * from -Dtest.db.server, test.db.name, test.db.user, test.db.password, by default what .ci/run
 * creates.
 */
public final class TestDatabase {

    /**
     * Drops and creates the test schemas.
     * 
     * @return a configuration whose common root is TestCommon.
     * @throws IOException if a script cannot be read.
     * @throws SQLException if a script fails.
     */
    public static ComptaPropsConfiguration create() throws IOException, SQLException {
        final Properties props = new Properties();
        props.setProperty("server.ip", System.getProperty("test.db.server", "127.0.0.1:5432"));
        props.setProperty("systemRoot", System.getProperty("test.db.name", "erp_test"));
        props.setProperty("login", System.getProperty("test.db.user", "erp"));
        props.setProperty("password", System.getProperty("test.db.password", "erp"));
        props.setProperty("base.root", "TestCommon");
        final ComptaPropsConfiguration conf = new ComptaPropsConfiguration(props);
        final DBSystemRoot sysRoot = conf.getSystemRoot();
        SQLUtils.executeScript("DROP SCHEMA IF EXISTS \"TestCommon\" CASCADE; DROP SCHEMA IF EXISTS \"TestCompany\" CASCADE;"
                + "CREATE SCHEMA \"TestCommon\"; CREATE SCHEMA \"TestCompany\";"
                + "SET search_path TO \"TestCommon\";" + read("/org/dalvivia/erp/config/common.sql") + read("test-common-rows.sql")
                + "SET search_path TO \"TestCompany\";" + read("/org/dalvivia/erp/config/company.sql") + read("test-company-rows.sql")
                + "RESET search_path;", sysRoot);
        return conf;
    }

    private static String read(final String name) throws IOException {
        try (final InputStream in = TestDatabase.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
