/*
 * For a row, lists the first link of each owned path longer than one step of the element of the
 * row's table, and caches the list per table.
 */
package org.dordanex.sql.element.script;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValuesCluster;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.graph.DatabaseGraph;
import org.dordanex.sql.model.graph.FKPath;
import org.dordanex.sql.model.graph.Link;

public final class ElementKnownEmptyLinks implements SQLRowValuesCluster.StoreOptions.KnownEmptyLinks {

    private final SQLElementDirectory dir;
    private final Map<SQLTable, List<Link>> linksByTable;

    public ElementKnownEmptyLinks(SQLElementDirectory dir) {
        super();
        this.linksByTable = new HashMap<>();
        this.dir = dir;
    }

    @Override
    public Collection<Link> getReferentLinks(DatabaseGraph graph, SQLRowValues r) {
        final SQLTable t = r.getTable();
        List<Link> links = this.linksByTable.get(t);
        if (links == null) {
            links = new ArrayList<>();
            final SQLElement elem = this.dir.getElement(t);
            // Paths of one step are skipped. Two paths starting with the same step add the same
            // link twice.
            for (final FKPath p : elem.getOwnedLinks().getByPath().keySet())
                if (p.length() > 1)
                    links.add(p.getStep(0).getSingleLink());
            this.linksByTable.put(t, links.isEmpty() ? Collections.emptyList() : links);
            return links;
        } else
            return links;
    }
}
