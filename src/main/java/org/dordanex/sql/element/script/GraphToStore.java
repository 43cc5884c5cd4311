/*
 * Chooses, for an element and a row, which graph to store. getGraph gives either a fixed graph,
 * the element's main row graph, or null. WHOLE_GRAPH returns null directly. UNSPECIFIED_UPDATE
 * returns null only after asking the element to check the row. The package-private constructor
 * keeps subclasses in this package.
 */
package org.dordanex.sql.element.script;

import java.util.Map;
import java.util.Objects;

import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.model.SQLRowValues;

public abstract class GraphToStore {

    public static final class SpecifiedGraph extends GraphToStore {
        private final SQLRowValues graph;

        public SpecifiedGraph(SQLRowValues graph) {
            super();
            // A null graph is rejected; the message points to WHOLE_GRAPH.
            this.graph = Objects.requireNonNull(graph, "Use WHOLE_GRAPH");
        }

        @Override
        protected SQLRowValues getGraph(SQLElement elem, SQLRowValues toUpdate) {
            return this.graph;
        }
    }

    // explicit update of only one row
    public static final GraphToStore UNSPECIFIED_UPDATE = new GraphToStore() {

        @Override
        protected SQLRowValues getGraph(SQLElement elem, SQLRowValues toUpdate) {
            // The element checks the row before null is returned.
            elem.requireSingleRow(toUpdate);
            return null;
        }
    };

    public static final GraphToStore MAIN_ROW = new GraphToStore() {

        @Override
        protected SQLRowValues getGraph(SQLElement elem, SQLRowValues toUpdate) {
            return elem.createMainRowGraph();
        }
    };

    public static final GraphToStore WHOLE_GRAPH = new GraphToStore() {

        @Override
        protected SQLRowValues getGraph(SQLElement elem, SQLRowValues toUpdate) {
            return null;
        }
    };

    /**
     * A key mapped to null gives WHOLE_GRAPH, an absent key gives UNSPECIFIED_UPDATE, and any
     * other value is wrapped. For example, {a=null} gives WHOLE_GRAPH for a and UNSPECIFIED_UPDATE
     * for b.
     */
    public static final <K> GraphToStore fromMap(Map<K, SQLRowValues> map, K key) {
        final SQLRowValues graphToUpdate = map.get(key);
        if (graphToUpdate == null) {
            if (map.containsKey(key))
                return WHOLE_GRAPH;
            else
                return UNSPECIFIED_UPDATE;
        } else
            return new SpecifiedGraph(graphToUpdate);
    }

    /**
     * Every entry is written to out, with null values becoming WHOLE_GRAPH. Keys absent from map
     * are not added, so out keeps whatever it already had for them.
     */
    public static final <K> void fillMap(Map<K, SQLRowValues> map, Map<K, GraphToStore> out) {
        for (final Map.Entry<K, SQLRowValues> e : map.entrySet()) {
            final SQLRowValues graphToUpdate = e.getValue();
            out.put(e.getKey(), graphToUpdate == null ? WHOLE_GRAPH : new SpecifiedGraph(graphToUpdate));
        }
    }

    GraphToStore() {
    }

    protected abstract SQLRowValues getGraph(SQLElement elem, SQLRowValues toUpdate);
}
