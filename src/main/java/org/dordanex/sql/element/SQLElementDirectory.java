package org.dordanex.sql.element;

import org.dordanex.sql.model.DBSystemRoot;

import java.util.HashMap;
import java.util.Map;

import org.dordanex.sql.model.SQLTable;

/**
 * The elements of the program, one per table.
 */
public final class SQLElementDirectory {

    private final Map<SQLTable, SQLElement> elements = new HashMap<SQLTable, SQLElement>();

    public final synchronized void addSQLElement(final SQLElement elem) {
        // One element per table: adding a second element for the same table replaces the first.
        this.elements.put(elem.getTable(), elem);
    }

    /**
     * The element of a table.
     * 
     * @param t a table.
     * @return its element, <code>null</code> if none was added.
     */
    public final synchronized SQLElement getElement(final SQLTable t) {
        return this.elements.get(t);
    }

    /**
     * The element of a class.
     * 
     * @param <E> the type of element.
     * @param clazz the class of the element.
     * @return the added element of exactly that class, <code>null</code> if none.
     */
    public final synchronized <E extends SQLElement> E getElement(final Class<E> clazz) {
        for (final SQLElement elem : this.elements.values()) {
            // The class must match exactly, so subclasses don't count. If several added elements
            // share that class, which one is returned depends on HashMap iteration order.
            if (elem.getClass() == clazz)
                return clazz.cast(elem);
        }
        return null;
    }

    /**
     * The database of the elements.
     * 
     * @return the database of the tables of the elements.
     * @throws IllegalStateException if there's no element.
     */
    public final synchronized DBSystemRoot getSystemRoot() {
        if (this.elements.isEmpty())
            throw new IllegalStateException("No element");
        // HashMap order is unspecified, so the system root comes from an arbitrary element's
        // table.
        return this.elements.keySet().iterator().next().getDBSystemRoot();
    }
}
