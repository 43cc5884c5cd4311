package org.dordanex.sql.model.graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dordanex.sql.model.DBSystemRoot;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLTable;

/**
 * The foreign keys of the loaded schemas of a database.
 */
public final class DatabaseGraph {

    private final DBSystemRoot sysRoot;
    /**
     * Links are keyed by their source field, so a field holds at most one link and adding another
     * link for that field replaces the first. Insertion order is kept, so the lists built below
     * follow the order links were added.
     */
    private final Map<SQLField, Link> links = new LinkedHashMap<SQLField, Link>();

    public DatabaseGraph(final DBSystemRoot sysRoot) {
        this.sysRoot = sysRoot;
    }

    public final DBSystemRoot getSystemRoot() {
        return this.sysRoot;
    }

    /**
     * The label is the key, so re-adding a link for a field that already has one replaces it in
     * place.
     */
    public final synchronized void addLink(final Link l) {
        this.links.put(l.getLabel(), l);
    }

    /**
     * The foreign key starting at a field.
     * 
     * @param f a field.
     * @return its link, <code>null</code> if <code>f</code> isn't a foreign key.
     */
    public final synchronized Link getForeignLink(final SQLField f) {
        return this.links.get(f);
    }

    /**
     * The foreign keys of a table.
     * 
     * @param t a table.
     * @return the links whose source is <code>t</code>.
     */
    public final synchronized List<Link> getForeignLinks(final SQLTable t) {
        // Every call scans all links of the graph and returns a new list that the caller may
        // change.
        final List<Link> res = new ArrayList<Link>();
        for (final Link l : this.links.values()) {
            // Tables are compared by identity.
            if (l.getSource() == t)
                res.add(l);
        }
        return res;
    }

    /**
     * The foreign keys pointing to a table, among the loaded schemas.
     * 
     * @param t a table.
     * @return the links whose target is <code>t</code>.
     */
    public final synchronized List<Link> getReferentLinks(final SQLTable t) {
        final List<Link> res = new ArrayList<Link>();
        for (final Link l : this.links.values()) {
            if (l.targets(t))
                res.add(l);
        }
        return res;
    }

    /**
     * Guarded by the instance lock, like the links map.
     */
    private boolean outsideReferencesSynchronous = false;

    public final synchronized void removeLinks(final SQLTable t) {
        // Only links whose source field belongs to t are removed. Links from other tables that
        // point to t stay.
        this.links.keySet().removeIf(f -> f.getTable() == t);
    }

    public final synchronized boolean isOutsideReferencesSynchronous() {
        return this.outsideReferencesSynchronous;
    }

    /**
     * Whether references from other databases are loaded with the structure, instead of in the
     * background.
     * 
     * @param b <code>true</code> to load them synchronously.
     */
    public final synchronized void setOutsideReferencesSynchronous(final boolean b) {
        this.outsideReferencesSynchronous = b;
    }
}
