package org.dordanex.sql.users;

import org.dordanex.sql.model.SQLTable;

/**
 * The one manager of a table about users, e.g. the users or their rights.
 */
public class UserSingleton {

    private final SQLTable table;

    public UserSingleton(final SQLTable table) {
        // Kept as given and may be null; nothing here checks it.
        this.table = table;
    }

    /**
     * @return the table, <code>null</code> if the database doesn't have it.
     */
    public final SQLTable getTable() {
        return this.table;
    }
}
