package org.dordanex.sql;

import java.io.File;

import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.DBSystemRoot;

/**
 * Where the program's data is : the database, the main schema and the elements.
 */
public abstract class Configuration {

    private static Configuration instance;

    /**
     * Returns the configuration last passed to setInstance, null until then; both accessors lock
     * the class, so a configuration set by one thread is seen by the others.
     */
    public static synchronized Configuration getInstance() {
        return instance;
    }

    public static synchronized void setInstance(final Configuration conf) {
        instance = conf;
    }

    public abstract DBSystemRoot getSystemRoot();

    /**
     * The main schema.
     * 
     * @return the schema.
     */
    public abstract DBRoot getRoot();

    public abstract SQLElementDirectory getDirectory();

    /**
     * Releases the connections.
     */
    public abstract void destroy();

    /**
     * The name of the application, recorded in the databases it upgrades.
     * 
     * @return the name, <code>null</code> if unknown.
     */
    public abstract String getAppName();

    /**
     * The working folder, e.g. where upgrade backups go.
     * 
     * @return the folder.
     */
    public abstract File getWD();
}
