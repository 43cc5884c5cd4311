/*
 * Maps a composition link to one private record, or to a list of them when the link goes through a
 * join. Writing converts each private record with the owned table's record IO and attaches the
 * resulting rows under the link's path, requiring every record to fill a graph of the same shape.
 * Reading walks the link's path and builds records with the owned IO. The field paths are the
 * owned IO's paths prefixed by the link's path, plus the order field when the last link is
 * ordered.
 */
package org.dordanex.sql.element.record;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.dordanex.record.Record;
import org.dordanex.record.RecordList;
import org.dordanex.record.spec.RecordItemSpec;
import org.dordanex.record.spec.Type;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.model.FieldPath;
import org.dordanex.sql.model.IFieldPath;
import org.dordanex.sql.model.SQLName;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.SetMap;

/**
 * The IO of an {@link RecordItem} pointing to one or many private {@link Record}s.
 * 
 */
@Immutable
public final class RecordItemSQLPrivate extends RecordIOItemSQL {

    /**
     * Paths for the full set of owned items, computed once; restricted sets are computed on each
     * request.
     */
    private final Set<IFieldPath> paths;

    RecordItemSQLPrivate(final RecordItemSpec itemSpec, final SQLElementLink link) {
        super(itemSpec, link);
        if (link.getLinkType() != SQLElementLink.LinkType.COMPOSITION) {
            throw new IllegalArgumentException("Not a private : " + link);
        }
        // A direct link must carry a single record, and a join must carry a record list.
        if (!link.isJoin() && itemSpec.getType() != Type.RECORD) {
            throw new IllegalArgumentException("Not a record : " + itemSpec);
        }
        if (link.isJoin() && itemSpec.getType() != Type.RECORD_LIST) {
            throw new IllegalArgumentException("Not a record list : " + itemSpec);
        }
        this.paths = Collections.unmodifiableSet(this.computePaths(null));
    }

    private final boolean isList() {
        if (this.getItemSpec().getType() == Type.RECORD_LIST) {
            return true;
        }
        return false;
    }

    /**
     * When subMap is given, it restricts which owned items have their paths included, and its keys
     * must be owned item names.
     */
    private Set<IFieldPath> computePaths(final SetMap<String, SQLName> subMap) {
        final Map<String, RecordIOItemSQL> map = this.getOwnedIO().getItems();
        assert subMap == null || map.keySet().containsAll(subMap.keySet());
        final Set<IFieldPath> res = new HashSet<>(map.size());
        for (final IFieldPath ownedPath : this.getOwnedIO().getPaths(subMap)) {
            assert ownedPath.getPath().isSingleLink();
            // Each owned path is one link long, so prefixing it with this link's path gives a path
            // that starts at this item's table.
            res.add(FieldPath.create(this.getLink().getPath().append(ownedPath.getPath()), ownedPath.getFieldName()));
        }
        // if the last link is ordered, also include its order field
        if (this.getLink().getPath().getLast().isOrdered()) {
            // The order field belongs to the last table on the link's path, so that path is used
            // unchanged.
            res.add(FieldPath.create(this.getLink().getPath(), this.getLink().getPath().getLast().getOrderField().getName()));
        }
        return res;
    }

    @Override
    public final Set<? extends IFieldPath> getPaths() {
        return this.getPaths(null);
    }

    public final Set<? extends IFieldPath> getPaths(final SetMap<String, SQLName> subMap) {
        if (subMap == null)
            return this.paths;
        else
            return this.computePaths(subMap);
    }

    @Override
    public boolean fillRow(final Record record, final boolean crossReferences, final SQLRowValues filledGraph, final SQLRowValues vals) {
        final List<Record> privateRecords = record.getAsList(this.getName(), Record.class);
        return fillRow(privateRecords, crossReferences, filledGraph, vals, this.getLink());
    }

    static final boolean fillRow(final List<Record> privateRecords, final boolean crossReferences, final SQLRowValues filledGraph, final SQLRowValues vals,
            final SQLElementLink link) {
        if (privateRecords == null) {
            return false;
        }
        SQLRowValues privateFilledGraph = null;
        // Empties the existing rows along the first step so the records written below replace
        // them; a null list returns before this point and leaves the row untouched.
        vals.setEmpty(link.getPath().getStep(0));
        for (final Record privateRecord : privateRecords) {
            // Each record gets its own fresh graph so the shapes can be compared afterwards.
            final SQLRowValues recGraph = filledGraph == null ? null : new SQLRowValues(link.getOwned().getTable());
            vals.put(link.getPath(), true, link.getOwned().getRecordIO().recordToRow(privateRecord, crossReferences, recGraph, true));
            if (recGraph != null) {
                if (privateFilledGraph == null) {
                    privateFilledGraph = recGraph;
                } else {
                    // Every private record must fill the same fields, because a single graph is
                    // recorded for all of them. For example, if one record has a name item and
                    // another does not, the graphs differ and the exception is thrown.
                    if (!recGraph.equalsGraph(privateFilledGraph))
                        throw new IllegalArgumentException("Graph Mismatch :\n" + privateFilledGraph.printGraph() + "\n" + recGraph.printGraph());
                }
            }
        }
        // With an empty list, privateFilledGraph stays null, and null is put at the link's path.
        if (filledGraph != null) {
            filledGraph.put(link.getPath(), true, privateFilledGraph);
        }
        return true;
    }

    @Override
    public void fillRecord(final SQLRowValues row, final Record record, final boolean crossReferences, final boolean nullIfUnknown, final RowToRecordListener listener) {
        final Collection<SQLRowValues> privates = row.getDistantRows(this.getLink().getPath(), nullIfUnknown);
        if (privates == null) {
            return;
        }
        final List<Record> records = new RecordList.RecordArrayList();
        for (final SQLRowValues privateRow : privates) {
            records.add(this.getOwnedIO().rowToRecord(privateRow, crossReferences, nullIfUnknown, listener));
        }
        // For a single private record, getSole with ZERO_OR_ONE gives the one record, or null when
        // no row was found.
        record.getItems().put(this.getName(), this.isList() ? records : CollectionUtils.getSole(records, CollectionUtils.Multiplicity.ZERO_OR_ONE));
    }
}
