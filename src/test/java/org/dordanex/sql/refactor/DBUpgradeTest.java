/*
 * Each test creates a PostgreSQL database of its own whose "Upgrade" schema holds an old-style
 * ARTICLE table, and drops that database afterwards. A PropsConfiguration is built over it, with a
 * temporary working directory. DBUpgrade takes the configuration, a list of change sets and a
 * backup flag. getChangesToApply and getErrorMessage describe what is pending, and execute applies
 * it. Each applied change set is logged in FWK_SCHEMA_CHANGESET_LOG, which getLog reads back as
 * "id STATUS" lines in order of application. The tests cover a full upgrade run twice, user
 * metadata fields, refusal while another session is open, the backup, and a failing change set.
 */
package org.dordanex.sql.refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dalvivia.erp.config.TestDatabase;
import org.dordanex.sql.PropsConfiguration;
import org.dordanex.sql.command.AbstractCommand;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.DBSystemRoot;
import org.dordanex.sql.model.SQLDataSource;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.utils.AlterTable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Upgrades a database of its own (created and dropped by each test, the user needs CREATEDB) with
 * an old-style table: serial ID and metadata dates without time zone.
 */
public class DBUpgradeTest {

    private static final String ROOT = "Upgrade";
    private static final List<String> FWK_IDS = Arrays.asList("ilm.sql.functions", "ilm.sql.SerialToIdentity", "ilm.sql.alterMDDateFields");

    @Rule
    public final TemporaryFolder wd = new TemporaryFolder();
    private String dbName;
    private PropsConfiguration conf;

    @Before
    public void createDatabase() throws SQLException {
        // The two inserted rows move the serial to 2. The NULL CREATION_DATE of the second row
        // shows up as an empty CSV field in testBackup.
        this.dbName = TestDatabase.createDatabase("erp_upgrade_", "CREATE SCHEMA \"" + ROOT + "\"; SET search_path TO \"" + ROOT + "\";"
                + "CREATE TABLE \"ARTICLE\" (\"ID\" serial PRIMARY KEY, \"NOM\" varchar(64), \"CREATION_DATE\" timestamp without time zone DEFAULT now(), \"MODIFICATION_DATE\" timestamp without time zone);"
                + "INSERT INTO \"ARTICLE\" (\"NOM\", \"CREATION_DATE\") VALUES ('vis', '2020-01-02 03:04:05'), ('clou', NULL);");
        final Properties props = TestDatabase.getProperties(this.dbName, ROOT);
        // Engine.getAppNames later finds this name among those of the root.
        props.setProperty("app.name", "upgradeTest");
        props.setProperty("wd", this.wd.getRoot().getPath());
        this.conf = new PropsConfiguration(props);
    }

    @After
    public void dropDatabase() throws SQLException {
        // The pool's connections are closed first, because PostgreSQL refuses to drop a database
        // that still has sessions on it.
        this.conf.destroy();
        TestDatabase.dropDatabase(this.dbName);
    }

    private Object scalar(final String query) {
        return this.conf.getSystemRoot().getDataSource().executeScalar(query);
    }

    private List<String> getLog() {
        final List<String> res = new ArrayList<>();
        for (final Map<String, Object> r : this.conf.getSystemRoot().getDataSource().execute("SELECT \"CHANGESET_ID\", \"STATUS\" FROM \"" + ROOT + "\".\"FWK_SCHEMA_CHANGESET_LOG\" ORDER BY \"ID\""))
            res.add(r.get("CHANGESET_ID") + " " + r.get("STATUS"));
        return res;
    }

    @Test
    public void testUpgrade() throws Exception {
        final DBSystemRoot sysRoot = this.conf.getSystemRoot();
        // The last argument, false here and true in testBackup, turns the backup off.
        final DBUpgrade upgrade = new DBUpgrade(this.conf, ChangeSets.getAll(sysRoot), false);
        // SerialToIdentity is executed at each run, so it isn't a missing change
        assertEquals(Arrays.asList("ilm.sql.functions", "ilm.sql.alterMDDateFields"), new ArrayList<>(upgrade.getChangesToApply().get(ROOT).getByID().keySet()));
        // While changes are pending, an error message is present. Once nothing is pending it is
        // null, as checked at the end.
        assertNotNull(upgrade.getErrorMessage());

        final Map<String, LogEntries> applied = upgrade.execute();
        assertTrue(applied.get(ROOT).of(ChangeSets.getAll(sysRoot)));
        assertEquals("YES", scalar("SELECT is_identity FROM information_schema.columns WHERE table_schema = 'Upgrade' and table_name = 'ARTICLE' and column_name = 'ID'"));
        assertEquals("timestamp with time zone", scalar("SELECT data_type FROM information_schema.columns WHERE table_schema = 'Upgrade' and table_name = 'ARTICLE' and column_name = 'CREATION_DATE'"));
        // The upgrade removes the now() default from CREATION_DATE.
        assertNull(scalar("SELECT column_default FROM information_schema.columns WHERE table_schema = 'Upgrade' and table_name = 'ARTICLE' and column_name = 'CREATION_DATE'"));
        assertNotNull(scalar("SELECT to_regprocedure('\"Upgrade\".upgrade_serial_to_identity(text, name)')"));
        // the identity goes on after the rows of the serial
        assertEquals(3, scalar("INSERT INTO \"Upgrade\".\"ARTICLE\" (\"NOM\") VALUES ('écrou') RETURNING \"ID\""));
        // SerialToIdentity is logged as applied even though it was not listed as missing.
        assertEquals(Arrays.asList("ilm.sql.functions APPLIED", "ilm.sql.SerialToIdentity APPLIED", "ilm.sql.alterMDDateFields APPLIED"), this.getLog());
        // After the upgrade, the connection limit of the database is again unlimited (-1).
        assertEquals(true, scalar("SELECT datconnlimit = -1 FROM pg_database WHERE datname = current_database()"));
        assertTrue(Engine.getAppNames(sysRoot, Arrays.asList(ROOT)).get(ROOT).contains("upgradeTest"));

        // a new configuration, as at the next start of the application
        this.conf.destroy();
        // Built again with the same configuration, after destroy: nothing is pending and there is
        // no error message.
        final DBUpgrade again = new DBUpgrade(this.conf, ChangeSets.getAll(this.conf.getSystemRoot()), false);
        assertTrue(again.getChangesToApply().isEmpty());
        assertNull(again.getErrorMessage());
    }

    @Test
    public void testUserMetadataFields() throws Exception {
        try (final Connection c = TestDatabase.connect(this.dbName); final Statement stmt = c.createStatement()) {
            // The table is created over a separate JDBC connection with only a serial ID and NOM,
            // so it has none of the metadata fields.
            stmt.execute("CREATE TABLE \"" + ROOT + "\".\"USER_COMMON\" (\"ID\" serial PRIMARY KEY, \"NOM\" varchar(64))");
        }
        // the change sets of the configuration also add metadata fields to the user table
        new DBUpgrade(this.conf, ChangeSets.getAll(this.conf), false).execute();
        final SQLTable userT = this.conf.getRoot().getTable("USER_COMMON");
        // The modifying-user field added by the upgrade points back to USER_COMMON itself.
        assertEquals(userT, userT.getField("ID_USER_COMMON_MODIFY").getForeignTable());
        assertEquals("timestamp(6) with time zone", userT.getField("CREATION_DATE").getTypeDecl());
        // Index 3 is the fourth log entry, the one after the three framework change sets.
        assertEquals("ilm.sql.AddUserRightMetadataDateFields APPLIED", this.getLog().get(3));
    }

    @Test
    public void testOtherSession() throws Exception {
        final DBUpgrade upgrade = new DBUpgrade(this.conf, ChangeSets.getAll(this.conf.getSystemRoot()), false);
        // Keeping this connection open while execute runs gives the server a second session.
        // Execute refuses with ConcurrentSessionsInServer and lists that session.
        try (final Connection other = TestDatabase.connect(this.dbName)) {
            upgrade.execute();
            fail("Exclusive access is required");
        } catch (Engine.ConcurrentSessionsInServer e) {
            assertEquals(1, e.getSessions().size());
        }
        // nothing was applied, and the database and the pool are as before
        assertEquals(2, upgrade.getChangesToApply().get(ROOT).getList().size());
        assertEquals(true, scalar("SELECT datconnlimit = -1 FROM pg_database WHERE datname = current_database()"));
        // The pool limit is still 8 after the refusal.
        assertEquals(8, this.conf.getSystemRoot().getDataSource().getMaxActive());
    }

    @Test
    public void testBackup() throws Exception {
        new DBUpgrade(this.conf, ChangeSets.getAll(this.conf.getSystemRoot()), true).execute();
        // the rows as they were before the upgrade
        final Path backup = this.wd.getRoot().toPath().resolve(DBUpgrade.class.getName() + "_backup").resolve(ROOT);
        // A header line comes first, then one line per row, with SQL NULL written as an empty
        // field.
        assertEquals(Arrays.asList("ID,NOM,CREATION_DATE,MODIFICATION_DATE", "1,vis,2020-01-02 03:04:05,", "2,clou,,"), Files.readAllLines(backup.resolve("ARTICLE.csv")));
        // The SQL file still has the serial's nextval default, so it describes the table before
        // the identity change.
        assertTrue(Files.readString(backup.resolve("ARTICLE.sql")).contains("\"ID\" integer DEFAULT nextval("));
    }

    @Test
    public void testFailingChangeSet() throws Exception {
        final DBSystemRoot sysRoot = this.conf.getSystemRoot();
        final List<ChangeSet> changes = new ArrayList<>(ChangeSets.getAll(sysRoot));
        // This change set is added after the framework ones and runs once, so its log entry is at
        // index 3.
        changes.add(new ChangeSet("test.addColumnThenFail", ChangeSet.ExecMode.ONCE) {
            {
                // The root predicate limits the change set to the Upgrade root.
                this.setRootPredicate(r -> r.getName().equals(ROOT));
            }

            @Override
            public void execute(final DBRoot root) throws SQLException {
                // A column is added, and then, within the same change set, the division by zero
                // makes it fail.
                AbstractCommand.execute(root.getDBSystemRoot(), Arrays.asList(new AlterTable(root.getTable("ARTICLE")).addVarCharColumn("CODE", 32, false, null, true)));
                root.getDBSystemRoot().getDataSource().executeScalar("SELECT 1/0");
            }
        });
        final DBUpgrade upgrade = new DBUpgrade(this.conf, changes, false);
        try {
            upgrade.execute();
            fail("The change set should fail");
        } catch (SQLException e) {
            // The message prefix shows the database undid the DDL, which PostgreSQL can do because
            // its DDL is transactional.
            assertTrue(e.getMessage(), e.getMessage().startsWith("DDL changes were reverted by the DB"));
        }
        // count(*) is a bigint in PostgreSQL, hence the Long 0L. No CODE column remains.
        assertEquals(0L, scalar("SELECT count(*) FROM information_schema.columns WHERE table_schema = 'Upgrade' and table_name = 'ARTICLE' and column_name = 'CODE'"));
        assertEquals("test.addColumnThenFail REVERTED", this.getLog().get(3));
        assertEquals(true, scalar("SELECT datconnlimit = -1 FROM pg_database WHERE datname = current_database()"));
        final SQLDataSource ds = sysRoot.getDataSource();
        assertEquals(8, ds.getMaxActive());
        // The error message names the change set that failed.
        final String msg = upgrade.getErrorMessage();
        assertTrue(msg, msg.contains("test.addColumnThenFail"));
    }
}
