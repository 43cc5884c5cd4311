package org.dordanex.sql.changer;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.EnumSet;

import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.DBSystemRoot;
import org.dordanex.sql.model.SQLDataSource;
import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.sql.model.SQLSystem;
import org.dordanex.sql.model.SQLTable;

/**
 * A change applied to the tables of a database.
 * 
 * @param <T> the type of item changed, e.g. {@link SQLTable}.
 */
public abstract class Changer<T> {

    private final DBSystemRoot sysRoot;
    private final PrintStream stream;
    private final boolean dryRun;
    private SQLElementDirectory directory;

    /**
     * Output always goes to standard output and dry runs are never on; the directory stays null
     * until setDirectory.
     */
    public Changer(final DBSystemRoot sysRoot) {
        this.sysRoot = sysRoot;
        this.stream = System.out;
        this.dryRun = false;
        this.directory = null;
    }

    protected final SQLSyntax getSyntax() {
        return this.sysRoot.getSyntax();
    }

    protected final SQLDataSource getDS() {
        return this.sysRoot.getDataSource();
    }

    protected final PrintStream getStream() {
        return this.stream;
    }

    /**
     * @return <code>true</code> if changes are only printed.
     */
    protected final boolean isDryRun() {
        return this.dryRun;
    }

    public final void setDirectory(final SQLElementDirectory directory) {
        this.directory = directory;
    }

    /**
     * @return the systems this changer works on.
     */
    protected abstract EnumSet<SQLSystem> getCompatibleSystems();

    protected abstract void changeImpl(T item) throws SQLException;

    public final void change(final T item) throws SQLException {
        // Checked on every item, so a changer on an unsupported system fails before changeImpl
        // touches anything.
        if (!this.getCompatibleSystems().contains(this.getSyntax().getSystem()))
            throw new IllegalStateException(this.getClass().getSimpleName() + " doesn't work on " + this.getSyntax().getSystem());
        this.changeImpl(item);
    }

    /**
     * Changes every table of a schema.
     * 
     * @param root the schema.
     * @throws SQLException if a change fails.
     */
    @SuppressWarnings("unchecked")
    public final void changeAll(final DBRoot root) throws SQLException {
        // the tables are read first, since a change may reload them
        for (final String tableName : root.getTables().stream().map(SQLTable::getName).toArray(String[]::new)) {
            // The cast is unchecked: changers whose item type isn't SQLTable receive a table
            // anyway and fail with ClassCastException once the item is used as T.
            this.change((T) root.getTable(tableName));
        }
    }
}
