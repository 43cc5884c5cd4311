/*
 * Picks a GraphToStore for each element and row to update. By default inserts use the whole graph,
 * and updates use the known-empty mode EMPTY_IF_UNKNOWN. The constants return one fixed choice for
 * every element; the factories build the choice from maps.
 */
package org.dordanex.sql.element.script;

import java.util.Map;

import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.utils.CollectionUtils;

@FunctionalInterface
public interface GraphsToUpdate {

    public static GraphsToUpdate UNSPECIFIED = (e, v) -> GraphToStore.UNSPECIFIED_UPDATE;

    public static GraphsToUpdate MAIN_ROW = (e, v) -> GraphToStore.MAIN_ROW;

    public static GraphsToUpdate WHOLE_GRAPH = (e, v) -> GraphToStore.WHOLE_GRAPH;

    /**
     * Overrides both methods: whole graph, and EXCLUDE_IF_UNKNOWN for updates.
     */
    public static GraphsToUpdate KNOWN_ROWS = new GraphsToUpdate() {

        @Override
        public GraphToStore getGraphToUpdate(SQLElement t, SQLRowValues u) {
            return GraphToStore.WHOLE_GRAPH;
        }

        @Override
        public KnownEmptyMode getUpdateKnownEmptyMode() {
            return KnownEmptyMode.EXCLUDE_IF_UNKNOWN;
        }
    };

    /**
     * The map is converted once, so later changes to it are not seen. Elements missing from it get
     * UNSPECIFIED_UPDATE.
     */
    public static GraphsToUpdate fromElementMap(Map<SQLElement, SQLRowValues> graphsToUpdate) {
        final Map<SQLElement, GraphToStore> filled = CollectionUtils.newHashMap(graphsToUpdate.size());
        GraphToStore.fillMap(graphsToUpdate, filled);
        return (elem, toUpdate) -> filled.getOrDefault(elem, GraphToStore.UNSPECIFIED_UPDATE);
    }

    /**
     * Keeps the map itself, so each call reads its current content, using the map's own key
     * equality.
     */
    public static GraphsToUpdate fromRowMap(Map<SQLRowValues, SQLRowValues> graphsToUpdate) {
        return (elem, toUpdate) -> GraphToStore.fromMap(graphsToUpdate, toUpdate);
    }

    public GraphToStore getGraphToUpdate(SQLElement elem, SQLRowValues toUpdate);

    public default KnownEmptyMode getUpdateKnownEmptyMode() {
        return KnownEmptyMode.EMPTY_IF_UNKNOWN;
    }

    public default GraphToStore getGraphToInsert(SQLElement elem, SQLRowValues toInsert) {
        return GraphToStore.WHOLE_GRAPH;
    }

}
