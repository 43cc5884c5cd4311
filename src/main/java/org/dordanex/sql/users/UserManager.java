package org.dordanex.sql.users;

import org.dordanex.sql.model.SQLTable;

/**
 * The users of the application and the one using it now.
 */
public class UserManager extends UserSingleton {

    private final User currentUser;

    /**
     * A new manager.
     * 
     * @param table the user table.
     * @param currentUser the user logged in, <code>null</code> if none.
     */
    public UserManager(final SQLTable table, final User currentUser) {
        // The table may be null when the database lacks it, and MDFields then gets no user table
        // from this manager.
        super(table);
        this.currentUser = currentUser;
    }

    /**
     * @return the user logged in, <code>null</code> if none.
     */
    public final User getCurrentUser() {
        return this.currentUser;
    }
}
