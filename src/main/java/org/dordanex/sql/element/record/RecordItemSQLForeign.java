/*
 * Maps a record item that holds one reference to another record onto one foreign-key column. On
 * the way to a row, it turns a RecordRef, a Record or null into an ID, or into a nested row when
 * cross references are followed. On the way back, it builds either a full Record or a RecordRef
 * from the column value. The static getForeignValue is also used by the join IO to read the
 * foreign value of each join row.
 */
package org.dordanex.sql.element.record;

import net.jcip.annotations.Immutable;

import org.dordanex.record.IRecordRef;
import org.dordanex.record.Record;
import org.dordanex.record.RecordKey;
import org.dordanex.record.RecordRef;
import org.dordanex.record.spec.RecordItemSpec;
import org.dordanex.record.spec.Type;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.model.SQLRowAccessor;
import org.dordanex.sql.model.SQLRowValues;

/**
 * The IO of an {@link RecordItem} pointing to one foreign {@link Record}.
 * 
 */
@Immutable
public class RecordItemSQLForeign extends RecordItemSQLScalar {

    RecordItemSQLForeign(final RecordItemSpec itemSpec, final SQLElementLink link) {
        // The column is the link's single field, and the type check runs only after the superclass
        // has been built.
        super(itemSpec, link, link.getSingleField());
        if (itemSpec.getType() != Type.RECORD_REF) {
            throw new IllegalArgumentException("Not a reference : " + itemSpec);
        }
    }

    /**
     * Stores a reference built by the owned IO from a numeric ID under this item's name.
     */
    public final void putRef(final Record record, final Number id) {
        this.putRef(record, this.getOwnedIO().createRef(id));
    }

    public final void putRef(final Record record, final RecordKey key) {
        this.putRef(record, this.getOwnedIO().createRef(key));
    }

    private final void putRef(final Record record, final RecordRef ref) {
        record.getItems().put(this.getName(), ref);
    }

    @Override
    protected Object getValue(final Record record, final boolean crossReferences, final SQLRowValues filledGraph) {
        // The superclass returns the raw item value, and each branch below converts it to what the
        // foreign column or the nested graph expects.
        Object value = super.getValue(record, crossReferences, filledGraph);
        if (value instanceof RecordRef) {
            value = RecordIOSQL.getID(this.getOwnedIO().getSpec().getKey((RecordRef) value));
        } else if (value instanceof Record) {
            if (crossReferences) {
                // The filled graph is extended along the link's path, so the fields filled for the
                // referenced record are recorded under this column rather than at the root.
                final SQLRowValues ownedFilledGraph = filledGraph == null ? null : filledGraph.createPathToOne(this.getLink().getPath());
                value = this.getOwnedIO().recordToRow((Record) value, crossReferences, ownedFilledGraph, true);
            } else {
                final RecordKey key = this.getOwnedIO().getSpec().getKey((Record) value);
                // Without cross references only the key can be written, so a record that has no
                // key is rejected.
                if (key == null) {
                    throw new IllegalArgumentException("Missing key in " + value);
                }
                value = RecordIOSQL.getID(key);
            }
        } else if (value == null) {
            // undefined ref
            return this.getLink().getOwned().getTable().getUndefinedIDNumber();
        } else {
            throw new IllegalArgumentException("Wrong type : " + value);
        }
        return value;
    }

    @Override
    protected IRecordRef getValue(final SQLRowAccessor vals, final boolean crossReferences, final boolean nullIfUnknown, final RowToRecordListener listener) {
        // An empty foreign key reads back as null without calling the superclass.
        if (vals.isForeignEmpty(this.getField().getName())) {
            return null;
        } else {
            final Object value = super.getValue(vals, crossReferences, nullIfUnknown, listener);
            return getForeignValue(this.getOwnedIO(), value, crossReferences, nullIfUnknown, listener);
        }
    }

    static final IRecordRef getForeignValue(final RecordIOSQL io, final Object value, final boolean crossReferences, final boolean nullIfUnknown,
            final RowToRecordListener listener) {
        final IRecordRef res;
        // A nested row value is either expanded into a full record or reduced to a reference. Any
        // other value is cast to Number, so a value of another type fails with ClassCastException.
        if (value instanceof SQLRowValues) {
            if (crossReferences) {
                res = io.rowToRecord((SQLRowValues) value, crossReferences, nullIfUnknown, listener);
            } else {
                res = io.createRef((SQLRowValues) value);
            }
        } else {
            res = io.createRef((Number) value);
        }
        return res;
    }
}
