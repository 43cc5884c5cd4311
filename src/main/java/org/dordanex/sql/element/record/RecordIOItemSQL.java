/*
 * Maps one record item to SQL: it holds the item's spec and, for items backed by a link, the
 * element link, while subclasses supply the field paths and the copying between records and row
 * values. Helpers turn the item into record path steps, createRecord puts a fresh owned record
 * into a parent record, and getSingleField derives a field from the paths on first use. The link
 * accessors throw when there is no link, so scalar items should be checked with hasLink or
 * isLinkType(null) first.
 */
package org.dordanex.sql.element.record;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.dordanex.record.IRecordRefList;
import org.dordanex.record.Record;
import org.dordanex.record.RecordList;
import org.dordanex.record.path.RecordStep;
import org.dordanex.record.spec.RecordItemSpec;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.element.SQLElementLink.LinkType;
import org.dordanex.sql.model.IFieldPath;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.utils.CollectionUtils;

/**
 * The SQL information on an item.
 *
 */
@Immutable
public abstract class RecordIOItemSQL {
    /**
     * Get the IO's item of a link.
     *
     * @param l the link
     * @return the io's item.
     */
    public static final RecordIOItemSQL get(final SQLElementLink l) {
        // Looks the item up in the record IO of the link's owner element, so it returns the
        // instance registered there rather than building a new one.
        return l.getOwner().getRecordIO().getItem(l);
    }

    private final RecordItemSpec itemSpec;
    private final SQLElementLink link;
    /**
     * Filled by getSingleField on first call: null means not yet computed, an empty Optional means
     * there is no single field; guarded by this object's monitor.
     */
    private Optional<SQLField> singleField;

    protected RecordIOItemSQL(final RecordItemSpec itemSpec, final SQLElementLink link) {
        super();
        this.itemSpec = Objects.requireNonNull(itemSpec);
        // The link stays null for items backed only by plain fields.
        this.link = link;
    }

    public final RecordItemSpec getItemSpec() {
        return this.itemSpec;
    }

    public SQLTable getTable() {
        return this.getLink().getOwner().getTable();
    }

    public final boolean hasLink() {
        return this.link != null;
    }

    public final SQLElementLink getLink() {
        if (this.link == null)
            throw new RuntimeException("Not a link : " + this);
        return this.link;
    }

    final boolean isLink(final SQLElementLink l) {
        // Compares by identity, not equals; a null argument throws NullPointerException.
        return this.link == Objects.requireNonNull(l);
    }

    public final boolean isLinkType(final LinkType t) {
        if (t == null) {
            // A null type asks whether this item has no link at all.
            return this.link == null;
        } else {
            return this.link != null && this.link.getLinkType() == t;
        }
    }

    public final RecordIOSQL getOwnedIO() {
        return this.getLink().getOwned().getRecordIO();
    }

    /**
     * Create the step to go from an object to this.
     *
     * @return the step.
     */
    public final RecordStep createStep() {
        return RecordStep.create(this.getName());
    }

    /**
     * Create the step to go from the owned object to the owner.
     *
     * @return the step.
     * @see #createStep()
     */
    public final RecordStep createReferentStep() {
        return RecordStep.createReferent(this.getLink().getOwner().getCode(), this.getName());
    }

    /**
     * Create an empty record at the suitable place.
     *
     * @param r the parent record.
     * @return the newly created record.
     */
    public final Record createRecord(final Record r) {
        // The new record comes from the owned element's IO, so this needs a link and throws for
        // scalar items.
        final Record res = this.getOwnedIO().createRecord();
        final Object item = r.getItem(this.getName());
        // List items accumulate: the first call stores a one-element RecordList, later calls
        // append to the existing list, which may instead be a reference list.
        if (this.getItemSpec().getType().isList()) {
            if (item == null) {
                r.getItems().put(this.getName(), RecordList.fromArray(res));
            } else {
                if (item instanceof IRecordRefList) {
                    ((IRecordRefList) item).add(res);
                } else {
                    ((RecordList) item).add(res);
                }
            }
        } else {
            // A single-valued item can be filled only once; a second call throws.
            if (item != null)
                throw new IllegalArgumentException("No space left for " + this + " in " + r);
            r.getItems().put(this.getName(), res);
        }
        return res;
    }

    public final String getName() {
        return this.getItemSpec().getName();
    }

    public abstract Set<? extends IFieldPath> getPaths();

    public final SQLField getSingleField() {
        synchronized (this) {
            if (this.singleField == null) {
                final IFieldPath solePath = CollectionUtils.getSole(this.getPaths());
                // Only a sole path of length zero, a field directly on the table, yields a field;
                // two paths, or one path through a join, yield empty.
                if (solePath == null || solePath.getIPath().length() > 0) {
                    this.singleField = Optional.empty();
                } else {
                    this.singleField = Optional.of(solePath.getField());
                }
            }
            // Turns the cached empty Optional back into null for callers.
            return this.singleField.orElse((SQLField) null);
        }
    }

    public final boolean fillRow(final Record record, final SQLRowValues vals) {
        // Treats the record as not the root, with no parent row values.
        return this.fillRow(record, false, null, vals);
    }

    public abstract boolean fillRow(final Record record, final boolean isRoot, final SQLRowValues parentVals, final SQLRowValues vals);

    public final void fillRecord(final SQLRowValues vals, final Record record) {
        // Defaults: nulls are not skipped, empty records may be created, and there is no listener.
        this.fillRecord(vals, record, false, true, null);
    }

    protected abstract void fillRecord(final SQLRowValues vals, final Record record, final boolean skipNull, final boolean createEmpty, final RowToRecordListener listener);

    @Override
    public String toString() {
        // Scalar items would throw in getLink, so their paths are shown instead.
        final Object detail = this.hasLink() ? this.getLink() : this.getPaths();
        return this.getClass().getSimpleName() + " for " + this.getItemSpec() + " using " + detail;
    }
}
