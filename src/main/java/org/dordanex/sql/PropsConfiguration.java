package org.dordanex.sql;

import org.dordanex.sql.users.UserSingleton;

import org.dordanex.sql.users.UserManager;

import org.dordanex.sql.ui.Login;

import org.dordanex.sql.model.SQLURL;

import java.io.File;

import java.util.Properties;

import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.DBSystemRoot;
import org.dordanex.sql.model.SQLServer;
import org.dordanex.sql.model.SQLSystem;

/**
 * A configuration read from properties :
 * <dl>
 * <dt>server.driver</dt>
 * <dd>the database system, "postgresql" by default</dd>
 * <dt>server.ip</dt>
 * <dd>host and port of the server, e.g. "127.0.0.1:5432"</dd>
 * <dt>systemRoot</dt>
 * <dd>the name of the database</dd>
 * <dt>login, password</dt>
 * <dd>the role to connect with</dd>
 * <dt>base.root</dt>
 * <dd>the main schema, e.g. "Common"</dd>
 * </dl>
 */
public class PropsConfiguration extends Configuration {

    private final Properties props;
    private DBSystemRoot sysRoot;
    private SQLElementDirectory directory;

    public PropsConfiguration(final Properties props) {
        this.props = props;
    }

    /**
     * A property.
     * 
     * @param name the name of the property.
     * @return its value, <code>null</code> if absent.
     */
    public final String getProperty(final String name) {
        return this.props.getProperty(name);
    }

    @Override
    public synchronized DBSystemRoot getSystemRoot() {
        // Built on first call and kept until destroy clears it; the lock makes concurrent first
        // callers share one system root.
        if (this.sysRoot == null) {
            // The driver name is upper-cased to match the SQLSystem constant names; a name with no
            // matching constant makes valueOf throw IllegalArgumentException.
            final SQLSystem system = SQLSystem.valueOf(this.props.getProperty("server.driver", "postgresql").toUpperCase());
            final SQLServer server = new SQLServer(system, this.getProperty("server.ip"));
            this.sysRoot = server.getSystemRoot(this.getProperty("systemRoot"), this.getProperty("login"), this.getProperty("password"));
        }
        return this.sysRoot;
    }

    @Override
    public DBRoot getRoot() {
        // Goes through getSystemRoot, so this connects if no system root exists yet, and the
        // schema is asked for again at each call.
        return this.getSystemRoot().getRoot(this.getProperty("base.root"));
    }

    @Override
    public synchronized SQLElementDirectory getDirectory() {
        if (this.directory == null)
            this.directory = new SQLElementDirectory();
        return this.directory;
    }

    @Override
    public synchronized void destroy() {
        if (this.sysRoot != null)
            this.sysRoot.destroy();
        // Cleared so a later getSystemRoot builds a new root instead of returning the destroyed
        // one; calling destroy twice does nothing the second time.
        this.sysRoot = null;
    }

    /**
     * The name of the application, property <code>app.name</code>.
     * 
     * @return the name, <code>null</code> if not set.
     */
    @Override
    public String getAppName() {
        return this.getProperty("app.name");
    }

    /**
     * The working folder, property <code>wd</code>, by default the current folder.
     * 
     * @return the folder.
     */
    @Override
    public File getWD() {
        final String wd = this.getProperty("wd");
        // Without wd the JVM's current folder is used; a relative wd is resolved by File against
        // that same folder.
        return new File(wd == null ? System.getProperty("user.dir") : wd);
    }

    /**
     * Where the database is.
     * 
     * @return the URL of the database.
     */
    public final SQLURL getURL() {
        // Connects first if needed, since the URL is read from the data source of the system root.
        return new SQLURL(this.getSystemRoot().getDataSource().getUrl());
    }

    /**
     * A new directory, e.g. for the elements of a change set.
     * 
     * @return an empty directory.
     */
    public SQLElementDirectory createNewDirectory() {
        return new SQLElementDirectory();
    }

    /**
     * The users, i.e. the table {@link Login#USER_TABLE} of the common schema.
     * 
     * @return the users, with no one logged in.
     */
    public UserManager getUserManager() {
        final DBRoot root = this.getRoot();
        // A missing root gives a manager with no table rather than failing here.
        return new UserManager(root == null ? null : root.getTable(Login.USER_TABLE), null);
    }

    /**
     * The rights of the users, i.e. the table USER_RIGHT of the common schema.
     * 
     * @return the rights.
     */
    public UserSingleton getUserRightsManager() {
        final DBRoot root = this.getRoot();
        return new UserSingleton(root == null ? null : root.getTable("USER_RIGHT"));
    }
}
