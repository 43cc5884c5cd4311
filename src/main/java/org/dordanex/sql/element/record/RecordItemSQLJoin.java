/*
 * Maps a list of references through a join table, where each referenced record corresponds to one
 * join row whose last foreign key points at it. Writing accepts either a list of Records or a list
 * of IRecordRefs. Records with cross references are handed to the private-record writer; otherwise
 * join rows are created from the references. Reading walks to the join rows and converts the
 * last-field value of each one with RecordItemSQLForeign.getForeignValue, in the order
 * getDistantRows returns them.
 */
package org.dordanex.sql.element.record;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.dordanex.record.IRecordRef;
import org.dordanex.record.IRecordRefList;
import org.dordanex.record.Record;
import org.dordanex.record.spec.RecordItemSpec;
import org.dordanex.record.spec.Type;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.model.FieldPath;
import org.dordanex.sql.model.IFieldPath;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.graph.FKPath;
import org.dordanex.sql.model.graph.Link;
import org.dordanex.sql.model.graph.Step;

/**
 * The IO for an {@link RecordItem} pointing to many {@link RecordRef}s or many {@link Record}s that can be cross referenced : it's the join in the relationship.
 * 
 */
@Immutable
public final class RecordItemSQLJoin extends RecordIOItemSQL {

    /**
     * Holds a single path: the path up to the join table, plus the join's last foreign field,
     * which is the only column this item reads.
     */
    private final Set<IFieldPath> paths;

    RecordItemSQLJoin(final RecordItemSpec itemSpec, final SQLElementLink link) {
        super(itemSpec, link);
        if (!link.isJoin()) {
            throw new IllegalArgumentException("Link is not a join : " + link);
        }
        if (itemSpec.getType() != Type.RECORD_REF_LIST) {
            throw new IllegalArgumentException("Not a reference list : " + itemSpec);
        }
        // For a path owner -> join -> target, minusLast stops at the join table, and getStep(-1)
        // supplies the field that points at the target.
        this.paths = Collections.singleton(FieldPath.create(link.getPath().minusLast(), link.getPath().getStep(-1).getSingleField().getName()));
    }

    @Override
    public Set<? extends IFieldPath> getPaths() {
        return this.paths;
    }

    @Override
    public boolean fillRow(final Record record, final boolean crossReferences, final SQLRowValues filledGraph, final SQLRowValues vals) {
        List<? extends IRecordRef> refs = null;
        List<Record> records = null;
        try {
            // First tries the item as a list of Records; a null list means the item is absent, and
            // nothing is written.
            records = record.getAsList(this.getName(), Record.class);
            if (records == null)
                return false;
            else
                refs = records;
        } catch (final ClassCastException refCCE) {
            // If the items are not Records, it retries them as references. When both casts fail,
            // both exceptions are kept in the single exception thrown.
            try {
                refs = record.getAsList(this.getName(), IRecordRef.class);
            } catch (final ClassCastException recCCE) {
                final IllegalArgumentException exn = new IllegalArgumentException("Neither RecordRef nor Record", refCCE);
                exn.addSuppressed(recCCE);
                throw exn;
            }
        }
        assert refs != null;
        // An empty list of records takes the reference branch, which still empties the existing
        // join rows.
        if (crossReferences && records != null && !records.isEmpty()) {
            return RecordItemSQLPrivate.fillRow(records, crossReferences, filledGraph, vals, this.getLink());
        } else {
            final FKPath pathMinusLast = this.getLink().getPath().minusLast();
            final Step lastStep = this.getLink().getPath().getStep(-1);
            final String lastFieldName = lastStep.getSingleField().getName();
            // The referents along the first field are emptied, so the join rows written below
            // replace any that were already present rather than adding to them.
            vals.setEmptyReferents(pathMinusLast.getSingleField(0));

            final RecordIOSQL ownedIO = this.getOwnedIO();
            final Link lastLink = lastStep.getSingleLink();
            for (final IRecordRef ref : refs) {
                // Each reference produces a join row whose last foreign key is set to the row
                // reference made by the owned IO.
                vals.putRowValues(pathMinusLast, true).putForeignKey(lastLink, ownedIO.createRowRef(ref));
            }
            if (filledGraph != null) {
                // Marks in the filled graph that the join's last field was written, with no value.
                filledGraph.assurePath(pathMinusLast).put(lastFieldName, null);
            }
            return true;
        }
    }

    @Override
    public void fillRecord(final SQLRowValues row, final Record record, final boolean crossReferences, final boolean nullIfUnknown, final RowToRecordListener listener) {
        final FKPath pathMinusLast = this.getLink().getPath().minusLast();
        // A null collection leaves the item unset in the record.
        final Collection<SQLRowValues> joins = row.getDistantRows(pathMinusLast, nullIfUnknown);
        if (joins == null) {
            return;
        }
        final String lastFieldName = this.getLink().getPath().getStep(-1).getSingleField().getName();

        final List<IRecordRef> refs = new IRecordRefList.IRecordRefArrayList();
        for (final SQLRowValues join : joins) {
            // A join row without a target value is an error rather than an entry to skip.
            final Object containedObject = Objects.requireNonNull(join.getContainedObject(lastFieldName), "Null value in join row");
            final IRecordRef toAdd = RecordItemSQLForeign.getForeignValue(this.getOwnedIO(), containedObject, crossReferences, nullIfUnknown, listener);
            refs.add(toAdd);
        }
        record.getItems().put(this.getName(), refs);
    }
}
