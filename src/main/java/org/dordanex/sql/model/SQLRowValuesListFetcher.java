/*
 * Fetches rows shaped like a model SQLRowValues graph. The model's foreign links are flattened
 * breadth-first into nodes, and each node is left-joined under an alias onto its parent's foreign
 * key. One SELECT then lists each node's key followed by its other fields. Each result row is
 * split back into per-node rows, which are deduplicated by ID and linked to their parents. The
 * referent models of each node are then fetched recursively, filtered on the parent IDs, with an
 * identity set of visited models shared across the recursion.
 */
package org.dordanex.sql.model;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fetches rows as graphs shaped like a model {@link SQLRowValues} : the fields the model holds,
 * the foreign rows it's linked to (in the same request) and the rows of its referents (one
 * request per referent table).
 */
public final class SQLRowValuesListFetcher {

    /**
     * Creates a fetcher.
     * 
     * @param graph the model : fetched rows have its fields, its foreign and referent values.
     * @return the fetcher.
     */
    public static SQLRowValuesListFetcher create(final SQLRowValues graph) {
        return new SQLRowValuesListFetcher(graph);
    }

    // the model and its foreign values, each joined under an alias
    private static final class Node {
        private final SQLRowValues model;
        private final Node parent;
        private final String foreignField;
        private final String alias;
        private final List<String> fields = new ArrayList<String>();
        // fetched rows by ID, foreign rows shared by the rows pointing to them
        private final Map<Number, SQLRowValues> rows = new LinkedHashMap<Number, SQLRowValues>();

        private Node(final SQLRowValues model, final Node parent, final String foreignField, final String alias) {
            this.model = model;
            this.parent = parent;
            this.foreignField = foreignField;
            this.alias = alias;
        }
    }

    private final SQLRowValues graph;

    private SQLRowValuesListFetcher(final SQLRowValues graph) {
        this.graph = graph;
    }

    public final List<SQLRowValues> fetch() {
        return this.fetch(null);
    }

    /**
     * Fetches the rows.
     * 
     * @param w which rows of the table of the model, <code>null</code> for all.
     * @return the rows ordered by ID, with their foreign and referent rows.
     */
    public final List<SQLRowValues> fetch(final Where w) {
        // The set compares models by reference, so each model node is fetched once even when the
        // graph loops back to it through a referent.
        return fetch(this.graph, w, Collections.newSetFromMap(new IdentityHashMap<SQLRowValues, Boolean>()));
    }

    private static List<SQLRowValues> fetch(final SQLRowValues model, final Where w, final Set<SQLRowValues> visited) {
        visited.add(model);
        final SQLTable table = model.getTable();
        final SQLSyntax syntax = table.getDBSystemRoot().getSyntax();
        final List<Node> nodes = new ArrayList<Node>();
        // The root uses the table's own SQL as its alias because it is the table named in FROM,
        // unaliased.
        nodes.add(new Node(model, null, null, table.getSQL()));
        // The list grows while it is scanned, giving breadth-first order, and every parent sits at
        // a lower index than its children.
        for (int i = 0; i < nodes.size(); i++) {
            final Node n = nodes.get(i);
            final String keyName = n.model.getTable().getKey().getName();
            // The key comes first, so the first column of each node's block is the ID that the
            // reader at 1067 relies on.
            n.fields.add(keyName);
            for (final Map.Entry<String, Object> e : n.model.getValues().entrySet()) {
                final Object v = e.getValue();
                // A foreign model that was already visited fails the add and falls through, so its
                // field is selected as a plain column holding the foreign ID. New nodes get
                // aliases by position, e.g. the second node is "f1".
                if (v instanceof SQLRowValues && visited.add((SQLRowValues) v))
                    nodes.add(new Node((SQLRowValues) v, n, e.getKey(), syntax.quoteIdentifier("f" + nodes.size())));
                else if (!e.getKey().equals(keyName))
                    n.fields.add(e.getKey());
            }
        }

        final StringBuilder sql = new StringBuilder("SELECT ");
        final StringBuilder from = new StringBuilder(" FROM ").append(table.getSQL());
        boolean first = true;
        for (final Node n : nodes) {
            for (final String f : n.fields) {
                if (!first)
                    sql.append(", ");
                first = false;
                sql.append(n.alias).append('.').append(syntax.quoteIdentifier(f));
            }
            if (n.parent != null) {
                // A LEFT JOIN keeps parent rows whose foreign key is null; the joined key then
                // reads as null.
                from.append(" LEFT JOIN ").append(n.model.getTable().getSQL()).append(' ').append(n.alias);
                from.append(" ON ").append(n.alias).append('.').append(n.model.getTable().getKey().getQuotedName());
                from.append(" = ").append(n.parent.alias).append('.').append(syntax.quoteIdentifier(n.foreignField));
            }
        }
        sql.append(from);
        if (w != null)
            sql.append(" WHERE ").append(w.getClause());
        // Ordering by the root key, together with the insertion order of the rows map, gives the
        // ID-ordered result.
        sql.append(" ORDER BY ").append(table.getKey().getSQL());

        table.getDBSystemRoot().getDataSource().execute(sql.toString(), (final ResultSet rs) -> {
            // Holds the row built for each node from the current result row; a parent's slot is
            // filled before its children are read.
            final SQLRowValues[] current = new SQLRowValues[nodes.size()];
            while (rs.next()) {
                int col = 1;
                for (int i = 0; i < nodes.size(); i++) {
                    final Node n = nodes.get(i);
                    final Number id = (Number) rs.getObject(col);
                    SQLRowValues row = null;
                    if (id != null) {
                        // A foreign row met again is reused, so every referring row shares one
                        // SQLRowValues.
                        row = n.rows.get(id);
                        if (row == null) {
                            row = new SQLRowValues(n.model.getTable());
                            for (int j = 0; j < n.fields.size(); j++) {
                                row.put(n.fields.get(j), rs.getObject(col + j));
                            }
                            n.rows.put(id, row);
                        }
                        if (n.parent != null)
                            current[nodes.indexOf(n.parent)].put(n.foreignField, row);
                    }
                    current[i] = row;
                    // Advances even when the ID is null, keeping the next node's columns aligned.
                    col += n.fields.size();
                }
            }
            return null;
        }, w == null ? new Object[0] : w.getParameters().toArray());

        for (final Node n : nodes) {
            // No fetched IDs means there are no referents to fetch, and no empty filter is sent.
            if (n.rows.isEmpty())
                continue;
            for (final Map.Entry<SQLField, Set<SQLRowValues>> e : n.model.getReferents().entrySet()) {
                final SQLField f = e.getKey();
                for (final SQLRowValues referentModel : e.getValue()) {
                    if (visited.contains(referentModel))
                        continue;
                    // Each referent first holds the plain ID read from the database; putting the
                    // shared parent row replaces it and links both ways.
                    for (final SQLRowValues referent : fetch(referentModel, Where.inValues(f, n.rows.keySet()), visited)) {
                        referent.put(f.getName(), n.rows.get((Number) referent.getObject(f.getName())));
                    }
                }
            }
        }
        return new ArrayList<SQLRowValues>(nodes.get(0).rows.values());
    }
}
