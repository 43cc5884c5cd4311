/*
 * Maps a record item to one column of the element's table and copies the value unchanged in both
 * directions. fillRow and fillRecord are final and call the protected getValue overloads, which
 * subclasses such as the foreign-key IO override to convert values. The item is written only when
 * the record contains it, and read only when the row contains the column.
 */
package org.dordanex.sql.element.record;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.dordanex.record.Record;
import org.dordanex.record.spec.RecordItemSpec;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.model.IFieldPath;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLRowAccessor;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLTable;

/**
 * A linking item of a record graph between an RecordItem and a column.
 * 
 */
@Immutable
public class RecordItemSQLScalar extends RecordIOItemSQL {

    /**
     * Builds the item spec from the element and the field, with no link.
     */
    public static final RecordItemSQLScalar create(SQLElement elem, final String fieldName) {
        final SQLField field = elem.getTable().getField(fieldName);
        return new RecordItemSQLScalar(RecordIOItemBuilder.createSpecBuilder(elem, field).build(), field);
    }

    private final SQLField field;
    private final Set<SQLField> paths;

    RecordItemSQLScalar(final RecordItemSpec itemSpec, final SQLField field) {
        this(itemSpec, null, field);
    }

    protected RecordItemSQLScalar(final RecordItemSpec itemSpec, final SQLElementLink link, final SQLField field) {
        super(itemSpec, link);
        this.field = Objects.requireNonNull(field);
        // The path set is just the column itself.
        this.paths = Collections.singleton(field);
    }

    protected final SQLField getField() {
        return this.field;
    }

    @Override
    public SQLTable getTable() {
        return this.getField().getTable();
    }

    @Override
    public final Set<? extends IFieldPath> getPaths() {
        return this.paths;
    }

    @Override
    public final boolean fillRow(final Record record, final boolean crossReferences, final SQLRowValues filledGraph, final SQLRowValues vals) {
        final boolean contains = record.contains(this.getName());
        if (contains) {
            vals.put(this.field.getName(), this.getValue(record, crossReferences, filledGraph));
            // Marks the column as written in the filled graph and leaves an existing entry
            // unchanged.
            if (filledGraph != null && !filledGraph.contains(this.field.getName())) {
                filledGraph.put(this.field.getName(), null);
            }
        }
        // A false result tells the caller that the item was absent and that no column was set.
        return contains;
    }

    protected Object getValue(final Record record, final boolean crossReferences, final SQLRowValues filledGraph) {
        return record.getItem(this.getName());
    }

    @Override
    public final void fillRecord(final SQLRowValues vals, final Record record, final boolean crossReferences, final boolean nullIfUnknown,
            final RowToRecordListener listener) {
        // A column absent from the row leaves the item absent, while a column that is present
        // always puts whatever getValue returns, including null.
        if (vals.contains(this.field.getName())) {
            record.getItems().put(this.getName(), this.getValue(vals, crossReferences, nullIfUnknown, listener));
        }
    }

    protected Object getValue(final SQLRowAccessor vals, final boolean crossReferences, final boolean nullIfUnknown, final RowToRecordListener listener) {
        return vals.getObject(this.field.getName());
    }

}
