package org.dordanex.sql.users;

/**
 * A user of the application, i.e. a row of the user table.
 */
public final class User {

    private final int id;
    private final String name;

    public User(final int id, final String name) {
        this.id = id;
        this.name = name;
    }

    public final int getId() {
        return this.id;
    }

    @Override
    public String toString() {
        // name may be null; the concatenation then shows "null".
        return this.getClass().getSimpleName() + " " + this.id + " " + this.name;
    }
}
