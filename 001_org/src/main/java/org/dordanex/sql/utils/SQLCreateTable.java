package org.dordanex.sql.utils;

import org.dordanex.sql.model.DBRoot;

/**
 * The creation of a table in a schema.
 */
public final class SQLCreateTable extends SQLCreateTableBase<SQLCreateTable> {

    public SQLCreateTable(final DBRoot root, final String name) {
        super(root, name);
    }
}
