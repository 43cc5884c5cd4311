package org.dordanex.sql.rows;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.dordanex.sql.model.MetadataMode;
import org.dordanex.sql.model.ReturnedInfo;
import org.dordanex.sql.model.RowLike;
import org.dordanex.sql.model.RowRef;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.request.MetadataModeAndUser;
import org.dordanex.sql.request.UpdateBuilder;
import org.dordanex.sql.request.UpdateReturn;
import org.dordanex.sql.utils.ReOrder;

/**
 * Values for a table. This class wraps a RowsAndColumns and knows how to insert
 * or update a table.
 * 
 */
@Immutable
public final class TableValues {

    // compared by identity, to make sure the metadata setter didn't change non-constant values
    private static final String CANARY = new String("not to be modified");

    private final SQLTable t;
    private final RowsAndColumns rows;
    private final List<Number> ids;
    private final Map<SQLTable, Set<Number>> referencedIDs;
    private final MetadataModeAndUser metadata;

    /**
     * Create a new instance with the passed table and values.
     * 
     * @param t the table (not <code>null</code>).
     * @param rows the values (not <code>null</code>).
     */
    public TableValues(SQLTable t, RowsAndColumns rows) {
        this(t, rows, null);
    }

    /**
     * Create a new instance with the passed table and values.
     * 
     * @param t the table (not <code>null</code>).
     * @param rows the values (not <code>null</code>).
     * @param metadata metadata to put on insert, can be <code>null</code>.
     */
    public TableValues(SQLTable t, RowsAndColumns rows, MetadataModeAndUser metadata) {
        this(t, rows, null, null, metadata);
    }

    /**
     * The lists and maps are stored without copying; callers must not change them afterwards for
     * the instance to stay immutable.
     */
    TableValues(SQLTable t, RowsAndColumns rows, final List<Number> immutableIDs, final Map<SQLTable, Set<Number>> referencedIDs, MetadataModeAndUser metadata) {
        this.t = t;
        this.rows = rows;
        // Every column must exist in the table; extra table columns are allowed and left out of
        // the statement.
        if (!t.getFieldsNames().containsAll(rows.getColumnsNames()))
            throw new IllegalArgumentException("Fields error");
        // the IDs must match the number of rows
        if (immutableIDs != null && immutableIDs.size() != this.getRowsAndCols().getRowCount())
            throw new IllegalArgumentException("Size mismatch, expected " + this.getRowsAndCols().getRowCount() + " but got " + immutableIDs.size());
        this.ids = immutableIDs;
        this.referencedIDs = referencedIDs;
        this.metadata = metadata;
    }

    public final SQLTable getTable() {
        return this.t;
    }

    public final RowsAndColumns getRowsAndCols() {
        return this.rows;
    }

    /**
     * Optional IDs to be inserted.
     * 
     * @return optional IDs to be inserted, <code>null</code> if none specified.
     */
    public final List<Number> getIDs() {
        return this.ids;
    }

    /**
     * The IDs that will be referenced on insert.
     * 
     * @return the IDs of references.
     */
    public final Map<SQLTable, Set<Number>> getReferencedIDs() {
        return this.referencedIDs;
    }

    public final MetadataModeAndUser getMetadata() {
        return this.metadata;
    }

    // add the metadata values, return the new rows without any computed order
    public final RowsAndColumns getInsertRowsAndColsWithoutAutoOrder() {
        // A table without metadata fields needs no metadata mode, so the rows are returned as is
        // even when the metadata is null.
        final Set<String> mdFieldsNames = getTable().getFieldsNames(SQLTable.VirtualFields.METADATA);
        if (mdFieldsNames.isEmpty())
            return getRowsAndCols();

        // Tables with metadata fields require a mode, even if every metadata value ends up per
        // row.
        if (getMetadata() == null)
            throw new IllegalStateException("Missing metadata mode");

        final Map<String, String> copy = new LinkedHashMap<>(getRowsAndCols().getConstantValues());
        final Set<String> notConstantMD = new HashSet<>();
        for (final String mdName : mdFieldsNames) {
            // Only metadata fields already present as variable columns get a placeholder; absent
            // ones are left for the setter to add as constants.
            if (this.getFieldsNames().contains(mdName) && !copy.containsKey(mdName)) {
                // Placeholder so setSQLMetadata() sees the field as present; each row supplies its
                // own value, so it is removed again below.
                copy.put(mdName, CANARY);
                notConstantMD.add(mdName);
            }
        }
        // The setter works on the copy, never on the constant values of the wrapped rows, so this
        // instance stays unchanged.
        getMetadata().setSQLMetadata(this.getTable(), copy, MetadataMode.StoreMode.INSERT);
        // remove the non-constant metadata fields (which must not have been modified by setSQLMetadata()), and DEFAULT values
        Iterator<Map.Entry<String, String>> iter = copy.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<String, String> e = iter.next();
            final String fieldName = e.getKey();
            final String fieldValue = e.getValue();
            if (notConstantMD.contains(fieldName)) {
                // Identity comparison is deliberate: only the exact CANARY instance proves
                // setSQLMetadata() left a non-constant field untouched, and an equal but distinct
                // string would still throw.
                if (fieldValue == CANARY) {
                    iter.remove();
                } else {
                    throw new IllegalStateException("cannot modify a metadata value in the list : " + fieldName);
                }
            } else if (e.getValue().equals("DEFAULT")) {
                iter.remove();
            }
        }

        // The rows and variable columns are reused as is; only the constant values carry the added
        // metadata.
        return new RowsAndColumns(getRowsAndCols().getRows(), getRowsAndCols().getVariableColumnsNames(), copy);
    }

    public final AbstractRowsAndColumns getInsertRowsAndCols() {
        final RowsAndColumns withMD = getInsertRowsAndColsWithoutAutoOrder();
        // When nulls may be inserted, the order column is left out and no order is computed.
        if (ReOrder.getNullsMode().isInsertNull()) {
            return withMD;
        } else {
            return addOrder(withMD, getOrderFieldToCompute());
        }
    }

    private final SQLField getOrderFieldToCompute() {
        final SQLField orderF = getTable().getOrderField();
        // no specific rank was inserted
        if (orderF != null && !this.getFieldsNames().contains(orderF.getName())) {
            return orderF;
        } else {
            return null;
        }
    }

    public static final AbstractRowsAndColumns addOrder(final RowsAndColumns withMD, final SQLField orderF) {
        if (orderF == null) {
            return withMD;
        }

        // append to each row the current maximum order plus its row number
        final StringBuilder sb = new StringBuilder(withMD.getRowCount() * 256 + 512);
        // row_number() numbers the new rows from 1, so with a current maximum of 10 and three rows
        // the orders become 11, 12 and 13. It is computed in the same query as the insert, not
        // read beforehand.
        sb.append("SELECT \"newVals\".*, COALESCE(orderVals.maxVal, 0) + ( row_number() OVER ())\nFROM ");
        sb.append("( ");
        sb.append(new SQLSelect(true).addSelect(orderF, "max").asString());
        // The derived table has one row, so the cross join with the new values keeps the row
        // count.
        sb.append(" ) as orderVals(maxVal),\n");
        sb.append(withMD.getTable("newVals"));
        final List<String> columnsNames = new ArrayList<>(withMD.getColumnsNames().size() + 1);
        columnsNames.addAll(withMD.getColumnsNames());
        // The order column is last, matching the extra expression at the end of the select list.
        columnsNames.add(orderF.getName());
        // The result is a single query, so the rows are inserted by running it, not from literal
        // values.
        return new QueriesAndColumns(withMD.getSyntax(), Collections.singletonList(sb.toString()), columnsNames);
    }

    public final List<String> getFieldsNames() {
        return this.getRowsAndCols().getColumnsNames();
    }

    /**
     * Possible return when {@link TableValues#insert(InsertReturn)} is called.
     * 
     * @param <R> the type of return.
     * @see #update(UpdateReturn)
     */
    public static abstract class InsertReturn<R> {

        /**
         * Insert rows and return <code>null</code>.
         */
        public static final InsertReturn<Void> NOTHING = new InsertReturn<Void>(null) {
            @Override
            protected Void _insert(SQLTable t, AbstractRowsAndColumns rows, List<? extends Number> ids, EventPolicy fire) throws SQLException {
                rows.insert(t, fire);
                return null;
            }
        };

        /**
         * Insert rows and return the amount of rows inserted.
         */
        public static final InsertReturn<Integer> COUNT = new InsertReturn<Integer>(0) {
            @Override
            protected Integer _insert(SQLTable t, AbstractRowsAndColumns rows, List<? extends Number> ids, EventPolicy fire) throws SQLException {
                return rows.insertCount(t, fire);
            }
        };

        /**
         * Insert rows and return the IDs of inserted rows.
         */
        public static final InsertReturnList<Number> IDS = new InsertReturnList<Number>() {
            @Override
            protected List<Number> _insert(SQLTable t, AbstractRowsAndColumns rows, List<? extends Number> ids, EventPolicy fire) throws SQLException {
                return rows.insertIDs(t, fire);
            }
        };

        /**
         * Insert rows and return a list of {@link RowRef}.
         */
        public static final InsertReturnList<RowRef> REFS = new InsertReturnList<RowRef>() {
            @Override
            protected List<RowRef> _insert(SQLTable t, AbstractRowsAndColumns rows, List<? extends Number> ids, EventPolicy fire) throws SQLException {
                // The returned info is cast to require RowRef, so REFS always yields references
                // rather than full values.
                return rows.insertRows(t, ReturnedInfo.getInsertReturnedInfo(t, false).castRequired(RowRef.class), fire);
            }
        };

        /**
         * Insert rows and return a list of {@link SQLRowValues}.
         */
        public static final InsertReturnList<SQLRowValues> ROWVALUES = new InsertReturnList<SQLRowValues>() {
            @Override
            protected List<SQLRowValues> _insert(SQLTable t, AbstractRowsAndColumns rows, List<? extends Number> ids, EventPolicy fire) throws SQLException {
                // The IDs are turned into references only when present, so each returned row can
                // be matched to its given ID.
                final List<? extends RowLike> refs = ids == null ? null : RowRef.getReferencesListFromIDs(t, ids);
                return rows.insertRowValues(t, ReturnedInfo.getInsertReturnedInfo(t, true), refs, fire);
            }
        };

        /**
         * Lets callers choose what each inserted row is returned as, through the ReturnedInfo they
         * pass.
         */
        public static <R extends RowLike> InsertReturnList<R> fromReturnedInfo(final ReturnedInfo<R> info) {
            return new InsertReturnList<R>() {
                @Override
                protected List<R> _insert(SQLTable t, AbstractRowsAndColumns rows, List<? extends Number> ids, EventPolicy fire) throws SQLException {
                    return rows.insertRows(t, info, fire);
                }
            };
        }

        /**
         * Result of inserting zero rows, returned without touching the database.
         */
        private final R noRowRes;

        /**
         * The constructor is private, so the only subclasses are those nested here.
         */
        private InsertReturn(final R noRowRes) {
            this.noRowRes = noRowRes;
        }

        public final R insert(TableValues vals, EventPolicy fire, boolean withAutoOrder) throws SQLException {
            // With no rows nothing is sent to the database, and the mode's empty result is
            // returned: null, 0 or an empty list.
            if (vals.getRowsAndCols().getRowCount() == 0)
                return this.noRowRes;
            // add metadata first
            final RowsAndColumns woOrder = vals.getInsertRowsAndColsWithoutAutoOrder();
            // When auto order is off no order column is added, even if the table has one and the
            // caller supplied none.
            final SQLField orderFieldToCompute = withAutoOrder ? vals.getOrderFieldToCompute() : null;
            final AbstractRowsAndColumns rows = TableValues.addOrder(woOrder, orderFieldToCompute);
            final SQLTable table = vals.getTable();
            return this._insert(table, rows, vals.getIDs(), fire);
        }

        protected abstract R _insert(SQLTable t, AbstractRowsAndColumns rows, List<? extends Number> ids, EventPolicy fire) throws SQLException;
    }

    /**
     * Possible return when {@link TableValues#insert(InsertReturn)} is called,
     * but returning a list.
     * 
     * @param <I> the type of the elements of the list.
     * @see InsertReturn#IDS
     * @see InsertReturn#REFS
     * @see InsertReturn#ROWVALUES
     */
    public static abstract class InsertReturnList<I> extends InsertReturn<List<I>> {
        private InsertReturnList() {
            // List modes all return an empty list when there are no rows.
            super(Collections.<I>emptyList());
        }
    }

    /**
     * Insert rows using the passed mode to return a value. Can also consult
     * {@link #getInsertRowsAndCols()} to see what will actually be inserted.
     * 
     * @param <R> the type of the return.
     * @param mode how to collect the values of inserted rows.
     * @return the result.
     * @throws SQLException if an error occurs.
     */
    public final <R> R insert(InsertReturn<R> mode) throws SQLException {
        return this.insert(mode, EventPolicy.FIRE);
    }

    public final <R> R insert(InsertReturn<R> mode, EventPolicy fire) throws SQLException {
        // Whether the order is computed follows the current nulls mode of ReOrder, read at each
        // call.
        return this.insert(mode, fire, !ReOrder.getNullsMode().isInsertNull());
    }

    public final <R> R insert(InsertReturn<R> mode, EventPolicy fire, boolean withAutoOrder) throws SQLException {
        return mode.insert(this, fire, withAutoOrder);
    }

    /**
     * Insert rows not returning anything.
     * 
     * @throws SQLException if an error occurs.
     * @see #insert(InsertReturn)
     */
    public final void insert() throws SQLException {
        this.insert(EventPolicy.FIRE);
    }

    public final void insert(EventPolicy fire) throws SQLException {
        this.insert(InsertReturn.NOTHING, fire);
    }

    public final int insertCount() throws SQLException {
        return this.insert(InsertReturn.COUNT).intValue();
    }

    public final List<Number> insertIDs() throws SQLException {
        return this.insert(InsertReturn.IDS);
    }

    public final List<RowRef> insertRefs() throws SQLException {
        return this.insert(InsertReturn.REFS);
    }

    public final List<SQLRowValues> insertRowValues() throws SQLException {
        return this.insert(InsertReturn.ROWVALUES);
    }

    public final UpdateBuilder createUpdateBuilder() {
        // Default alias under which the new values are joined in the update.
        return this.createUpdateBuilder("newValues");
    }

    public final UpdateBuilder createUpdateBuilder(final String tableAlias) {
        final UpdateBuilder res = this.getRowsAndCols().createUpdateBuilder(this.getTable(), tableAlias);
        // A null builder means there is nothing to update; it is checked again in update().
        if (res != null) {
            // The update carries the same metadata mode as this instance, which may be null.
            res.getMetadata().mutateTo(getMetadata());
        }
        return res;
    }

    public final long update() throws SQLException {
        return this.update(EventPolicy.FIRE);
    }

    public final long update(final EventPolicy fire) throws SQLException {
        // The count is narrowed to int before widening to long, so counts above Integer.MAX_VALUE
        // would not survive.
        return this.update(UpdateReturn.COUNT, fire).intValue();
    }

    public final <R> R update(UpdateReturn<R> mode) throws SQLException {
        return this.update(mode, EventPolicy.FIRE);
    }

    public final <R> R update(UpdateReturn<R> mode, EventPolicy fire) throws SQLException {
        final UpdateBuilder upd = this.createUpdateBuilder();
        if (upd == null) {
            // With nothing to update, the mode's empty result is returned and no statement is run.
            return mode.getNoRowResult();
        } else {
            // IDs given, if any, are passed so the update can use them.
            return upd.build().updateWithIDs(mode, fire, this.getIDs());
        }
    }

    public final String getUpsertQuery() {
        return this.getRowsAndCols().getUpsertQuery(this.getTable());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " for " + this.getTable().getSQL() + " " + this.getFieldsNames();
    }
}
