/*
 * Resets a test database from a source database before tests run. The test configuration's
 * properties use the source conf file as defaults and the test properties file as overrides.
 * setupDB compares the VERSION metadata of the source roots in both databases. If they match, the
 * test structure is kept and the test user must not be able to alter it. Otherwise overwriteDB
 * dumps the source, drops the test roots with DDL credentials, loads the dump atomically and
 * grants the test user access. The test properties are loaded lazily and cached, and each
 * configuration created here is destroyed before its method returns.
 */
package org.dordanex.sql;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dordanex.sql.component.history.HistoryEntry;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.model.DBSystemRoot;
import org.dordanex.sql.model.SQLDataSource;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.sql.model.SQLSystem;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.utils.ChangePrivileges;
import org.dordanex.sql.utils.Copy;
import org.dordanex.sql.utils.SQLUtils;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.FileUtils;
import org.dordanex.utils.LogUtils;
import org.dordanex.utils.PropertiesUtils;
import org.dordanex.utils.Value;
import org.dordanex.utils.cc.IExnClosure;
import org.dordanex.utils.cc.IncludeExclude;
import org.junit.Assert;

/**
 * Dumps a source DB and loads it into the test DB to clean it up before a test.
 *
 * @param <C> type of configuration.
 */
public class ConfDBCopy<C extends PropsConfiguration> {
    /**
     * Key in the test properties naming the source conf file, which is resolved against the test
     * properties file's directory.
     */
    public static final String SOURCE_CONF_PROPNAME = "source.confFile";
    /**
     * Must be called on a <i>DDL</i> context to know if the dump should be loaded.
     *
     * @param sysRoot the root to check.
     * @return <code>null</code> if there no privileges with "create" else a string representing the reason.
     */
    static final String canAlterStructureReason(final DBSystemRoot sysRoot) {
        // Checks all roots of the system root for the session's current user, which is what a null
        // user means below.
        return canAlterStructureReason(sysRoot, sysRoot.getChildrenNames(), null);
    }

    /**
     * Returns a reason string as soon as the user can alter structure, or null if no such right is
     * found. Throws for an empty root set, an unknown H2 user or an unsupported system.
     */
    static final String canAlterStructureReason(final DBSystemRoot sysRoot, final Set<String> rootNames, final String user) {
        if (rootNames.isEmpty())
            throw new IllegalStateException("No roots");
        final SQLSystem system = sysRoot.getServer().getSQLSystem();
        if (system == SQLSystem.H2) {
            final String h2User = user == null ? "CURRENT_USER()" : sysRoot.getSyntax().quoteString(user);
            final Object isAdmin = sysRoot.getDataSource().executeScalar("SELECT ADMIN FROM INFORMATION_SCHEMA.USERS where NAME = " + h2User);
            // A null scalar means no USERS row matched the name.
            if (isAdmin == null)
                throw new IllegalStateException("Unknown user : " + user);
            // Anything but an explicit FALSE, including TRUE or a non-boolean value, counts as
            // admin.
            if (!Boolean.FALSE.equals(isAdmin)) {
                return "User is admin";
            }
        } else if (system == SQLSystem.POSTGRESQL) {
            // Without a user, has_schema_privilege gets only the schema and the privilege, so it
            // checks the current user.
            final String pgUser = user == null ? "" : sysRoot.getSyntax().quoteString(user) + ", ";
            // One SELECT per root joined by UNION, e.g. roots A and B give two selects separated
            // by UNION.
            final String allPrivsQuery = CollectionUtils.join(rootNames, "\nUNION\n", r -> "select has_schema_privilege(" + pgUser + sysRoot.getSyntax().quoteString(r) + ", 'CREATE')");
            final List<?> allPrivs = sysRoot.getDataSource().executeCol(allPrivsQuery);
            if (allPrivs.isEmpty())
                throw new IllegalStateException("Unknown roots");
            // UNION keeps distinct values, so more than one row means at least one is true
            final boolean canCreate = allPrivs.size() > 1 ? Boolean.TRUE : (Boolean) allPrivs.get(0);
            // With a single distinct row, its value decides: all roots false leaves one false row
            // and no reason.
            if (canCreate)
                return "User can create in at least one root";

        } else if (system == SQLSystem.MYSQL) {
            // Without a user, SHOW GRANTS lists the current user's grants.
            final String mysqlUser = user == null ? "" : " FOR " + sysRoot.getSyntax().quoteString(user);
            for (final Object g : sysRoot.getDataSource().executeCol("SHOW GRANTS" + mysqlUser)) {
                final Matcher matcher = MYSQL_GRANT_PATTERN.matcher((String) g);
                // Every grant line must match the pattern, or the check fails rather than silently
                // passing.
                if (!matcher.find())
                    throw new IllegalStateException("Cannot parse " + g);
                final String privs = matcher.group("privileges");
                final String object = matcher.group("object");
                // contains is a substring test, so any privilege whose name includes CREATE or
                // DROP counts.
                if ((privs.contains("CREATE") || privs.contains("DROP")) && mysqlOnRoots(object, rootNames))
                    return "CREATE or DROP on " + object;
            }
        } else {
            throw new UnsupportedOperationException(system + " unsupported");
        }
        return null;
    }

    /**
     * "*" and "*.*" cover every root. Otherwise the object must start with a root name followed by
     * a dot, e.g. root "base" matches "base.*" and "base.T".
     */
    private static boolean mysqlOnRoots(final String on, Set<String> rootNames) {
        if (on.equals("*") || on.equals("*.*")) {
            return true;
        } else {
            return rootNames.stream().anyMatch(r -> on.startsWith(r + "."));
        }
    }

    /**
     * Captures the comma-separated privilege list and the space-free object after ON, e.g. "GRANT
     * SELECT, INSERT ON db.* TO ..." gives privileges "SELECT, INSERT" and object "db.*".
     */
    private static final Pattern MYSQL_GRANT_PATTERN = Pattern.compile("^GRANT (?<privileges>[a-zA-Z_ ]+( *, *[a-zA-Z_ ]+)*) ON (?<object>[^ ]+) TO");

    /**
     * Applied to both the source and the test data sources, so that a setup run holds at most two
     * active connections per pool.
     */
    private static final Consumer<? super SQLDataSource> LESS_CONNECTIONS = ds -> {
        // keep only a few connections open
        ds.setMinIdle(0);
        ds.setMaxIdle(1);
        ds.setInitialSize(2);
        ds.setMaxActive(2);
        // don't wait for connections to be returned
        ds.setRetryWait(-1);
    };

    /**
     * Used for shared elements so that their rows are stored with the table's METADATA virtual
     * fields emptied.
     */
    protected static final Function<SQLField, Value<?>> NO_USER_METADATA = new SQLSyntax.EmptyFK(f -> f.getTable().getFields(SQLTable.VirtualFields.METADATA).contains(f));

    /**
     * The system property test.confFile overrides the given default path.
     */
    public static File getPropsFile(final String defaultFile) {
        return new File(System.getProperty("test.confFile", defaultFile));
    }

    ///////////////////////
    /////// INSTANCE
    ///////////////////////

    private final Function<Properties, C> createConf;

    /**
     * Test properties file; its parent directory also locates the source conf file.
     */
    private final File propsFile;

    /**
     * Loaded on the first getProps call and reused afterwards.
     */
    private Properties props;

    public ConfDBCopy(final Function<Properties, C> createConf) {
        this(getPropsFile("test.properties"), createConf);
    }

    public ConfDBCopy(final File propsFile, final Function<Properties, C> createConf) {
        super();
        this.createConf = createConf;
        this.propsFile = propsFile;
    }

    protected final Properties getProps() throws IOException {
        if (this.props == null) {
            this.props = PropertiesUtils.createFromFile(this.propsFile);
        }
        return this.props;
    }

    /**
     * Overridable factory; by default it delegates to the function given to the constructor.
     */
    protected C createConf(final Properties props) {
        return this.createConf.apply(props);
    }

    /**
     * Empty hook, called on the source conf and, only when init is requested, on the test conf.
     */
    protected void initConf(final C conf) throws IOException {

    }

    /**
     * Only called for tables whose names lack the FWK_ prefix, and elem may be null. Shared
     * elements are stored with all their rows, all other tables with just the undefined row.
     */
    protected SQLSyntax.StoreSource createTableStore(SQLTable t, SQLElement elem) {
        if (elem != null && elem.isShared()) {
            // store all rows, with user metadata fields emptied
            return new SQLSyntax.QueryStoreSource(SQLSyntax.createSelectForStore(t, NO_USER_METADATA));
        } else {
            return SQLSyntax.QueryStoreSource.storeOnlyUndefinedRow(t);
        }
    }

    private final File getSourcePropsFile() throws IOException {
        return new File(this.propsFile.getParentFile(), this.getProps().getProperty(SOURCE_CONF_PROPNAME));
    }

    /**
     * Create and initialize the configuration of the test DB.
     *
     * @return the created conf.
     * @throws IOException if test conf could not be loaded.
     */
    public final C createTestConf() throws IOException {
        return this.createTestConf(true);
    }

    /**
     * Source values become defaults and the test file's entries override them. For example, source
     * systemRoot "Base" becomes "BaseTest" unless the test file sets systemRoot.
     */
    private final C createTestConf(final boolean init) throws IOException {
        final Properties defaults = PropertiesUtils.createFromFile(this.getSourcePropsFile());
        // The source server address is not inherited as a default.
        defaults.remove("server.ip");
        defaults.put("systemRoot", defaults.getProperty("systemRoot", "") + "Test");
        defaults.put("server.login", "test");
        defaults.put("server.password", "test");

        final Properties testProps = new Properties(defaults);
        PropertiesUtils.load(testProps, this.getProps());
        final C res = this.createConf(testProps);
        res.setCacheFormat(DBSystemRoot.CacheFormat.STAX);
        if (init)
            this.initConf(res);
        return res;
    }

    /**
     * Login and password for the source are read through credFunc, which here is the test conf's
     * getProperty.
     */
    private final PropsConfiguration createSourceConf(final Function<String, String> credFunc) throws IOException {
        final Map<String, String> storeConfOverrides = new HashMap<>();
        storeConfOverrides.put("server.login", credFunc.apply("server.login"));
        storeConfOverrides.put("server.password", credFunc.apply("server.password"));
        final Properties props = PropsConfiguration.createProps(storeConfOverrides, this.getSourcePropsFile(), null);

        final C res = this.createConf(props);
        res.setCacheFormat(DBSystemRoot.CacheFormat.STAX);
        // Metadata is not auto-created on the source system root.
        res.setInitSystemRoot(sr -> sr.setAutoCreateMetadata(false));
        res.setInitDataSource(LESS_CONNECTIONS);
        this.initConf(res);
        return res;
    }

    /**
     * Destroy everything and load a copy from another DB root.
     * @return <code>true</code> if the db was destroyed.
     * @throws Exception if any problem occurs.
     */
    public final boolean mainSetup() throws Exception {
        return mainSetup(null);
    }

    /**
     * The main method of a test class. Execute the test procedure on the test conf, then setup the DB.
     * @param test what to execute on the test configuration before setting up the DB.
     * @return <code>true</code> if the db was destroyed.
     * @throws Exception if any problem occurs.
     */
    public final boolean mainSetup(IExnClosure<? super C, ?> test) throws Exception {
        // Replaces root log handlers with a console handler before anything is logged.
        LogUtils.rmRootHandlers();
        LogUtils.setUpConsoleHandler();
        SQLRowValues.setDefaultUserSupplier(SQLRowValues.DB_DEFAULT_USER);

        // initConf is skipped so that the test closure receives the configuration as built from
        // properties alone.
        final C testConf = this.createTestConf(false);
        if (test != null) {
            test.executeChecked(testConf);
        }
        try {
            testConf.setLoggersLevel();

            // The test conf is destroyed whether or not setup succeeds.
            return this.setupDB(testConf);
        } finally {
            testConf.destroy();
        }
    }

    /**
     * Same as mainSetup, but without logging setup, a test closure or the result.
     */
    public final void setupDB() throws Exception {
        final PropsConfiguration testConf = this.createTestConf(false);
        try {
            this.setupDB(testConf);
        } finally {
            testConf.destroy();
        }
    }

    /**
     * Returns true when the test structure was dropped and reloaded.
     */
    private final boolean setupDB(final PropsConfiguration testConf) throws Exception {
        // Must be set before the test system root is first used, so that no roots are mapped up
        // front.
        testConf.setInitSystemRoot(DBSystemRoot::mapNoRoots);
        testConf.setInitDataSource(LESS_CONNECTIONS);
        final Configuration sourceConf = this.createSourceConf(testConf::getProperty);

        final Set<String> sourceRootNames = sourceConf.getSystemRoot().getChildrenNames();
        // The VERSION metadata of each source root, read the same way on both sides.
        final Function<DBSystemRoot, Map<String, String>> getVersions = sr -> sr.getMetadata(sourceRootNames, "VERSION");
        final Map<String, String> testVersions = getVersions.apply(testConf.getSystemRoot());
        final Map<String, String> sourceVersions = getVersions.apply(sourceConf.getSystemRoot());
        System.out.println("Checking " + testConf.getSystemRoot().getDataSource() + " against its source " + sourceConf.getSystemRoot().getDataSource());
        // Map equality decides, e.g. source {A=3} against test {A=2} means the structure is
        // recreated.
        boolean structOK = sourceVersions.equals(testVersions);
        if (structOK)
            System.out.println("Keeping structure of " + sourceRootNames);
        else
            System.out.println("Will recreate structure of " + sourceRootNames);

        if (structOK) {
            // The source is no longer needed here; in the other branch overwriteDB destroys it
            // after dumping.
            sourceConf.destroy();
            // A kept structure is only valid if the test user cannot alter it.
            Assert.assertNull("Can alter the structure of the test DB : " + testConf.getSystemRoot(),
                    canAlterStructureReason(testConf.getSystemRoot(), sourceRootNames, null));
        } else {
            this.overwriteDB(sourceConf, testConf);
        }
        return !structOK;
    }

    private final void overwriteDB(final Configuration storeConf, final PropsConfiguration setupConf) throws Exception {
        // The source user must not be able to alter the source database being dumped.
        Assert.assertNull("Can alter the structure of the source : " + storeConf.getSystemRoot(), canAlterStructureReason(storeConf.getSystemRoot()));

        // The temporary directory and the dump inside it are removed in the outer finally.
        final Path tmpDir = Files.createTempDirectory("test dump");
        final File dumpDir = tmpDir.resolve("copyDir").toFile();
        try {
            final Properties loadConfProps = setupConf.copyProperties();
            // The load configuration runs with the DDL credentials from the .ddl properties.
            loadConfProps.setProperty("server.login", setupConf.getProperty("server.login.ddl"));
            loadConfProps.setProperty("server.password", setupConf.getProperty("server.password.ddl"));
            // Guarantees that the DDL account and the test account are different users.
            Assert.assertNotEquals("The test user cannot be the same as DDL user", loadConfProps.getProperty("server.login"), setupConf.getProperty("server.login"));
            final Configuration loadConf = this.createConf(loadConfProps);
            // map the same roots as the source
            final IncludeExclude<String> rootsToMap = storeConf.getSystemRoot().getRootsToMap();

            System.out.println("Dumping source structure to " + dumpDir);
            // FAIL makes the store abort if dump files already exist in the directory.
            final Copy.Store store = new Copy.Store(storeConf.getSystemRoot(), dumpDir, Copy.FileExistsMode.FAIL);
            // The store is given the load side's syntax.
            store.storeOnly(loadConf.getSystemRoot().getSyntax());
            final SQLElementDirectory dir = storeConf.getDirectory();
            // FWK_ history tables keep only their undefined row, other FWK_ tables are copied
            // whole, and every other table goes through createTableStore.
            store.setCreateStoreSource(t -> {
                final SQLElement elem = dir.getElement(t);
                // framework tables : history keeps only its undefined row, the others are copied whole
                if (t.getName().startsWith("FWK_")) {
                    if (HistoryEntry.isHistoryTable(t)) {
                        return SQLSyntax.QueryStoreSource.storeOnlyUndefinedRow(t);
                    } else {
                        return new SQLSyntax.TableStoreSource(t);
                    }
                } else {
                    return createTableStore(t, elem);
                }
            });
            // All source roots are dumped before the source conf is destroyed.
            store.applyToAllCurrentRoots();
            storeConf.destroy();

            try {
                final DBSystemRoot sysRoot = loadConf.getSystemRoot();
                // A changed mapping requires a reload before the roots are listed for dropping.
                if (sysRoot.setRootsToMap(rootsToMap)) {
                    // the next action is destroying all schemas so ensure we are in synch
                    sysRoot.reload();
                }
                // the DDL user must be able to alter the structure
                if (!sysRoot.getChildrenNames().isEmpty())
                    Assert.assertNotNull(canAlterStructureReason(sysRoot));

                // Drops exactly the roots currently mapped for the DDL user.
                final Set<String> rootsToDrop = sysRoot.getChildrenNames();
                // NOTE: done outside the transaction below
                System.out.println("Dropping old structure : " + rootsToDrop);
                // fail if tables outside the dropped roots reference them
                if (!sysRoot.getGraph().getOutsideReferences().isEmpty()) {
                    // Tables outside the mapped roots that reference them would block the drop.
                    Assert.fail("Test tables are referenced : " + sysRoot.getGraph().getOutsideReferences());
                }
                for (final String rootName : rootsToDrop) {
                    sysRoot.getDataSource().execute(sysRoot.getSyntax().getDropRoot(rootName));
                }
                // Refetching makes the model reflect that the roots are gone before loading.
                sysRoot.refetch(rootsToDrop);

                System.out.println("Loading new structure");
                // REQUIRED creation mode for loading the dump into the emptied system root.
                final Copy.Load load = new Copy.Load(dumpDir, sysRoot, Copy.CreationMode.REQUIRED);
                // The load and the grants run in one atomic closure, unlike the drops above.
                SQLUtils.executeClosureAtomically(sysRoot.getDataSource(), ds -> {
                    load.applyToAll();
                    // Ensure that the test user can use the new tables
                    final ChangePrivileges changePrivileges = new ChangePrivileges(setupConf.getProperty("server.login"));
                    // Only roots the load saved get grants for the test user.
                    for (final String savedRoot : load.getSavedRoots()) {
                        changePrivileges.grantAllOnTablesIn(savedRoot);
                    }
                    changePrivileges.execute(sysRoot);
                });
            } finally {
                // The DDL connection is released even if the load fails.
                loadConf.destroy();
            }
        } finally {
            FileUtils.rm_R(tmpDir);
        }
    }
}
