package org.dordanex.sql.utils;

import java.sql.SQLException;

import org.dordanex.sql.command.AbstractCommand;
import org.dordanex.sql.model.DBRoot;

/**
 * The creation of a table in a schema.
 */
public final class SQLCreateTable extends SQLCreateTableBase<SQLCreateTable> {

    public SQLCreateTable(final DBRoot root, final String name) {
        super(root, name);
    }

    /**
     * Creates the table, then reloads its schema.
     * 
     * @throws SQLException if the table couldn't be created.
     */
    public final void execute() throws SQLException {
        // The builder itself is passed as the command, run against the system root that holds the
        // schema.
        AbstractCommand.execute(this.getRoot().getDBSystemRoot(), this);
    }
}
