package org.dordanex.sql.model;

/**
 * An item of the database structure: a database, a schema, a table or a field.
 */
public abstract class DBStructureItem<D extends DBStructureItem<D>> {

    private final String name;

    protected DBStructureItem(final String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * The database holding this item.
     * 
     * @return the database.
     */
    public abstract DBSystemRoot getDBSystemRoot();

    /**
     * Delegates to the database. DBSystemRoot overrides this, because its getDBSystemRoot()
     * returns itself and this call would otherwise recurse forever.
     */
    public SQLSyntax getSyntax() {
        return this.getDBSystemRoot().getSyntax();
    }

    /**
     * The schema this item is in.
     * 
     * @return the schema, <code>null</code> for a database.
     */
    public DBRoot getDBRoot() {
        return null;
    }
}
