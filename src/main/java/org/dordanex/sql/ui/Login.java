package org.dordanex.sql.ui;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLTable;

/**
 * The users who may sign in, kept in the common schema.
 */
public class Login {

    public static final String USER_TABLE = "USER_COMMON";

    private final DBRoot root;

    public Login(final DBRoot root) {
        this.root = root;
    }

    public final SQLTable getUserTable() {
        // The table is looked up by its fixed name on every call and is not kept in this object.
        return this.root.getTable(USER_TABLE);
    }
}
