package org.dordanex.sql.rows;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.dordanex.sql.model.ReturnedInfo;
import org.dordanex.sql.model.RowLike;
import org.dordanex.sql.model.RowRef;
import org.dordanex.sql.model.SQLDataSource;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.SQLTableEvent;
import org.dordanex.sql.model.SQLType;
import org.dordanex.sql.request.UpdateBuilder;
import org.dordanex.sql.rsh.AbstractRowRSH;
import org.dordanex.sql.rsh.SQLRowValuesListRSH;
import org.dordanex.sql.utils.ReOrder;
import org.dordanex.sql.utils.SQLUtils;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ExceptionUtils;
import org.dordanex.utils.cc.ITransformerExn;
import org.dordanex.utils.cc.Transformer;

public abstract class AbstractRowsAndColumns {
    /**
     * Row collections larger than this get one table-wide event instead of one event per row, so a
     * bulk insert of 1000 rows fires once rather than 1000 times.
     */
    private static final int FIRE_THRESHOLD = 20;

    // unknown or large collections fire a single event for the whole table
    protected static <T> boolean fireEvery(Collection<T> res) {
        // A null collection has an unknown size, so it is treated like a large one.
        return res == null || res.size() > FIRE_THRESHOLD;
    }

    public static final AbstractRowsAndColumns concat(AbstractRowsAndColumns... rowsAndCols) {
        return concat(Arrays.asList(rowsAndCols));
    }

    public static final AbstractRowsAndColumns concat(List<? extends AbstractRowsAndColumns> rowsAndCols) {
        if (rowsAndCols.isEmpty())
            throw new IllegalArgumentException("Empty list");

        final AbstractRowsAndColumns first = rowsAndCols.get(0);
        if (rowsAndCols.size() == 1)
            return first;

        final List<AbstractRowsAndColumns> nonEmpty = new ArrayList<>();
        boolean allRowsAndColumns = true, allEmptyConstants = true;
        for (final AbstractRowsAndColumns rc : rowsAndCols) {
            // The complete ordered name lists must be equal, constant columns included, because
            // each part's SELECT yields its columns in that order and the parts are stacked by
            // position.
            ExceptionUtils.requireEquals(rc.getColumnsNames(), first.getColumnsNames(), "Fields count mismatch");
            ExceptionUtils.requireEquals(rc.getSyntax(), first.getSyntax(), "Syntax mismatch");

            if (!rc.isIntrinsicallyEmpty()) {
                nonEmpty.add(rc);
            }
            allRowsAndColumns = allRowsAndColumns && rc instanceof RowsAndColumns;
            allEmptyConstants = allEmptyConstants && rc.getConstantValues().isEmpty();
        }
        // The intrinsically empty parts can only be dropped when no part has constants. If every
        // part is empty, the first one is returned so the result still carries the right columns.
        if (allEmptyConstants) {
            if (nonEmpty.isEmpty()) {
                return first;
            } else if (nonEmpty.size() == 1) {
                return nonEmpty.get(0);
            }
        }
        // A SQL statement is needed as soon as one part is not a plain RowsAndColumns or has
        // constant columns. Only when neither holds can the raw rows simply be appended.
        final boolean statementNeeded = !allRowsAndColumns || !allEmptyConstants;
        if (statementNeeded) {
            final List<String> queries = new ArrayList<>();
            for (final AbstractRowsAndColumns r : nonEmpty)
                queries.add(r.getTableStatement());
            // Only the non-empty parts contribute a query.
            return new QueriesAndColumns(first.getSyntax(), queries, first.getColumnsNames());
        } else {
            final List<Rows> onlyRows = new ArrayList<>(nonEmpty.size());
            for (final AbstractRowsAndColumns rc : nonEmpty) {
                onlyRows.add(((RowsAndColumns) rc).getRows());
            }
            return new RowsAndColumns(Rows.concat(onlyRows), first.getColumnsNames());
        }
    }

    private final Map<String, String> constColsValues;
    private final List<String> colsNames;

    public AbstractRowsAndColumns(List<String> colsNames) {
        this(colsNames, Collections.emptyMap());
    }

    public AbstractRowsAndColumns(List<String> colsNames, Map<String, String> constantCols) {
        final int constantCount = constantCols.size();
        if (constantCount == 0) {
            this.constColsValues = Collections.emptyMap();
            this.colsNames = CollectionUtils.toImmutableList(colsNames);
        } else {
            // constant columns must not also be variable ones
            final Set<String> constantColsNames = constantCols.keySet();
            // A name may not be both constant and variable, otherwise it would appear twice in the
            // column list.
            if (!Collections.disjoint(colsNames, constantColsNames))
                throw new IllegalArgumentException("Some constant values already in rows : "
                        + CollectionUtils.intersection(colsNames, constantColsNames));
            final List<String> cols = new ArrayList<>(colsNames.size() + constantCount);
            // Constants go first so the variable columns are the tail of the list. For example,
            // columns [a, b] with constants {x} give [x, a, b], and the variable view is
            // subList(1, 3) = [a, b].
            cols.addAll(constantColsNames);
            cols.addAll(colsNames);
            this.constColsValues = CollectionUtils.toImmutableMap(constantCols);
            // constant columns first
            this.colsNames = Collections.unmodifiableList(cols);
        }
        assert this.getColumnCount() == colsNames.size() + constantCount : getColumnCount() + " != "
                + (colsNames.size() + constantCount);
        assert getVariableColumnsNames().equals(colsNames);
    }

    public final int getColumnCount() {
        return this.getColumnsNames().size();
    }

    public abstract Rows getRows();

    public final Map<String, String> getConstantValues() {
        return this.constColsValues;
    }

    public final List<String> getColumnsNames() {
        return this.colsNames;
    }

    public final List<String> getVariableColumnsNames() {
        final int constCount = this.getConstantValues().size();
        // This is a view of the immutable column list, so it cannot be modified either.
        return this.getColumnsNames().subList(constCount, getColumnCount());
    }

    public abstract SQLSyntax getSyntax();

    public abstract boolean isIntrinsicallyEmpty();

    protected abstract String getVarRowsConstructor();

    /**
     * Return the complete statement, based on {@link #getVarRowsConstructor() variable rows}
     * and the constant values.
     * 
     * @return the whole table statement.
     * @see #getTableSansConstants(String)
     */
    public final String getTableStatement() {
        return this.getTableStatement(getVarRowsConstructor());
    }

    protected final String getTableStatement(String varRowsConstructor) {
        final SQLSyntax syntax = this.getSyntax();
        final int constantsCount = this.getConstantValues().size();
        final StringBuilder sb = new StringBuilder(200);
        sb.append("SELECT ");
        // add constant fields
        for (int i = 0; i < constantsCount; i++) {
            final String name = this.getColumnsNames().get(i);
            final String constantVal = this.getConstantValues().get(name);
            // The constant value is appended as raw SQL text, with no quoting.
            sb.append(constantVal);
            sb.append(" as ");
            sb.append(syntax.quoteIdentifier(name));
            sb.append(", ");
        }
        // add non constant (other than literal) fields
        final String quotedTable = syntax.quoteIdentifier("t");
        final List<SQLType> types = this.getRows() == null ? null : this.getRows().getTypes();
        final List<String> colsOfTable;
        // Without per-column casts, every column of the row constructor is selected as it is.
        // Otherwise each column gets its own cast.
        if (AbstractTypedRowsBuilder.CAST_FIRST_ROW || types == null) {
            colsOfTable = this.getVariableColumnsNames();
            sb.append(quotedTable);
            sb.append(".*");
        } else {
            colsOfTable = new ArrayList<>(types.size());
            final ListIterator<String> colNamesIter = this.getVariableColumnsNames().listIterator();
            for (final SQLType t : types) {
                final String selectName = colNamesIter.next();
                // nextIndex() after next() is 1-based, so the inner columns are named c1, c2, ...
                // For example, variable columns [a, b] produce cast(t."c1") as "a", cast(t."c2")
                // as "b".
                final String colOfTable = "c" + colNamesIter.nextIndex();
                colsOfTable.add(colOfTable);
                sb.append(syntax.cast(quotedTable + "." + syntax.quoteIdentifier(colOfTable), t.getJavaType()));
                sb.append(" as ");
                sb.append(syntax.quoteIdentifier(selectName));

                if (colNamesIter.hasNext()) {
                    sb.append(", ");
                }
            }
            // The types list and the variable columns must have the same length.
            assert !colNamesIter.hasNext();
        }
        sb.append("\nFROM");
        // The row constructor is labelled "t" with the inner column names used above. These are
        // either the real names or c1..cN.
        sb.append(syntax.labelTable(varRowsConstructor, true, "t", colsOfTable));
        return sb.toString();
    }

    /**
     * Return a table without constants values.
     * 
     * @param tableAlias the table name.
     * @return the table without the constant {@link #getConstantValues() values}.
     */
    protected final String getTableSansConstants(String tableAlias) {
        return this.getSyntax().labelTable(this.getVarRowsConstructor(), true, tableAlias, this.getVariableColumnsNames());
    }

    /**
     * Return this as a table, aliased with the passed name.
     * 
     * @param tableAlias the alias of the table.
     * @return this as a table.
     */
    public final String getTable(String tableAlias) {
        // The bare labelled constructor can only be used when there are no constants and no casts.
        // Otherwise the full SELECT is wrapped as an aliased subquery.
        if ((AbstractTypedRowsBuilder.CAST_FIRST_ROW || this.getRows() == null) && this.getConstantValues().isEmpty()) {
            return this.getTableSansConstants(tableAlias);
        } else {
            return "(" + this.getTableStatement() + " ) AS " + this.getSyntax().quoteIdentifier(tableAlias);
        }
    }

    protected String getValues() {
        return this.getTableStatement();
    }

    protected final String getQuotedFields() {
        return this.getSyntax().quoteFieldsForInsert(this.getColumnsNames());
    }

    /**
     * Return the <code>INSERT INTO</code> part for this object. Useful when composing other
     * requests.
     * 
     * @return something like "(quoted_field) values (...)".
     */
    public String getFieldsAndVals() {
        // The quoted field list uses all columns with the constants first, matching the column
        // order of the SELECT produced by getValues().
        return this.getQuotedFields() + this.getValues();
    }

    public final void insert(SQLTable t, boolean fire) throws SQLException {
        // Firing per row requires the generated IDs. Without firing, the cheaper count-only insert
        // is enough.
        if (fire) {
            insertIDs(t, fire);
        } else {
            insertCount(t, fire);
        }
    }

    private final <T> T insert(SQLTable t, ITransformerExn<SQLDataSource, T, SQLException> exec) throws SQLException {
        final SQLField orderField = t.getOrderField();
        // Inserting values into the table's order field may affect the ordering, and ReOrder is
        // told about this.
        final boolean changesOrder = orderField != null && this.getColumnsNames().contains(orderField.getName());
        return ReOrder.execute(t, "AbstractRowsAndColumns.insert()", changesOrder, false, exec);
    }

    public final int insertCount(SQLTable t, boolean fire) throws SQLException {
        // Nothing is sent to the database and no event fires for an empty set of rows.
        if (isIntrinsicallyEmpty())
            return 0;

        return insert(t, ds -> {
            final int res = SQLRowValues.insertCount(t, this.getFieldsAndVals());
            // always update the whole table
            if (fire)
                t.fireTableModified();
            return res;
        });
    }

    /**
     * Insert into t.
     * 
     * @param t the table.
     * @param fire whether to fire the insertion.
     * @return the IDs of the inserted rows, can be empty.
     * @throws SQLException if an error occurred.
     * @see #fireInsertedIDs(SQLTable, Collection)
     */
    public final List<Number> insertIDs(SQLTable t, boolean fire) throws SQLException {
        if (this.isIntrinsicallyEmpty())
            return Collections.emptyList();

        return insert(t, ds -> {
            final List<Number> res = SQLRowValues.insertIDs(t, this.getFieldsAndVals());
            if (fire) {
                // fire as if individual inserts, unless large
                fireInsertedIDs(t, res);
            }
            return res;
        });
    }

    public static void fireUpdatedIDs(SQLTable t, Collection<String> fields, Collection<? extends Number> ids) {
        fireUpdated(t, fields, ids, t::createRowRef);
    }

    public static void fireUpdatedRefs(SQLTable t, Collection<String> fields, Collection<? extends RowLike> rows) {
        fireUpdated(t, fields, rows, RowLike::getRequiredRef);
    }

    public static void fireUpdatedRows(SQLTable t, Collection<String> fields, Collection<? extends RowLike> rows) {
        fireUpdated(t, fields, rows, Transformer.nopTransformer());
    }

    static <T> void fireUpdated(SQLTable t, Collection<String> fields, Collection<T> res, Function<? super T, ? extends RowLike> toRL) {
        if (!fireEvery(res)) {
            for (final T id : res) {
                final RowLike r = toRL.apply(id);
                // Each row is checked against the table before its event is fired.
                t.check(r);
                r.fireTableModified(fields);
            }
        } else {
            // This is a single event for every row, limited to the modified fields.
            t.getEveryRow().fireTableModified(fields);
        }
    }

    public static void fireInsertedIDs(SQLTable t, Collection<? extends Number> ids) {
        fireInserted(t, ids, t::createRowRef);
    }

    public static void fireInsertedRows(SQLTable t, Collection<? extends RowLike> rows) {
        fireInserted(t, rows, Transformer.nopTransformer());
    }

    static <T> void fireInserted(SQLTable t, Collection<T> res, Function<? super T, ? extends RowLike> toRL) {
        if (!fireEvery(res)) {
            for (final T id : res) {
                final RowLike r = toRL.apply(id);
                t.check(r);
                r.fire(SQLTableEvent.Mode.ROW_ADDED);
            }
        } else {
            // Unlike updates, a large insert fires a plain table-modified event without per-field
            // detail.
            t.fireTableModified();
        }
    }

    /**
     * Insert into t and return one row per inserted row.
     * 
     * @param <R> type of rows.
     * @param t the table.
     * @param returnedInfo what to return.
     * @param fire whether to fire the insertion.
     * @return the inserted rows.
     * @throws SQLException if an error occurs.
     * @see #insertRowValues(SQLTable, ReturnedInfo, boolean)
     */
    public final <R extends RowLike> List<R> insertRows(final SQLTable t, ReturnedInfo<R> returnedInfo, final boolean fire) throws SQLException {
        if (this.isIntrinsicallyEmpty())
            return Collections.emptyList();

        return insert(t, ds -> {
            final List<R> res = returnedInfo.execute("INSERT INTO " + t.getSQL() + getFieldsAndVals(), t).getRows();
            if (fire)
                fireInsertedRows(t, res);
            return res;
        });
    }

    /**
     * Insert into t without knowing in advance which subclass, fetching the rows if needed.
     * 
     * @param t the table.
     * @param returnedInfo which fields of the insertion to return.
     * @param fire whether to fire the insertion.
     * @return the inserted rows, can be <code>null</code>.
     * @throws SQLException if an error occurs.
     * @see #insertRows(SQLTable, ReturnedInfo, boolean)
     */
    public final List<SQLRowValues> insertRowValues(SQLTable t, ReturnedInfo<?> returnedInfo, final boolean fire) throws SQLException {
        return insertRowValues(t, returnedInfo, null, fire);
    }

    /**
     * Insert into t without knowing in advance which subclass, fetching the rows if needed.
     * 
     * @param t the table.
     * @param returnedInfo which fields of the insertion to return.
     * @param sentPKs the primary keys sent, the same size as the returned rows, can be
     *        <code>null</code>.
     * @param fire whether to fire the insertion.
     * @return the inserted rows, can be <code>null</code>.
     * @throws SQLException if an error occurs.
     * @see #insertRows(SQLTable, ReturnedInfo, boolean)
     */
    public final List<SQLRowValues> insertRowValues(final SQLTable t, final ReturnedInfo<?> returnedInfo, final List<? extends RowLike> sentPKs,
            final boolean fire) throws SQLException {
        final Optional<ReturnedInfo<SQLRowValues>> casted = returnedInfo.cast(SQLRowValues.class);
        // If the caller asked for full row values, the insert returns them directly and no second
        // query is needed.
        if (casted.isPresent()) {
            return insertRows(t, casted.get(), fire);
        } else {
            assert returnedInfo.getRowLikeClass() == null || returnedInfo.getRowLikeClass() == RowRef.class;
            // The insert and the follow-up fetch run as one atomic unit.
            return SQLUtils.executeAtomic(t.getDBSystemRoot().getDataSource(), ds -> {
                // No event is fired here; the event is fired once below, with the fetched values.
                List<? extends RowLike> refs = insertRows(t, returnedInfo, false);
                // Refs are null exactly when nothing was asked to be returned. In that case,
                // sentPKs are used for the fetch.
                assert (refs == null) == (returnedInfo == ReturnedInfo.NONE);
                final List<SQLRowValues> res = fetch(t, refs, sentPKs);
                if (fire)
                    fireInsertedRows(t, res);
                return res;
            });
        }
    }

    /**
     * Return the rows for the passed reference/keys.
     * 
     * @param t table defining rows.
     * @param storedRefs references returned by the insertion, can be <code>null</code>.
     * @param sentPKs keys used in the insertion, can be <code>null</code>.
     * @return the row values or <code>null</code> if both <code>storedRefs</code> and
     *         <code>sentPKs</code> are <code>null</code>.
     * @throws SQLException if an error occurs.
     */
    public static final List<SQLRowValues> fetch(final SQLTable t, final Collection<? extends RowLike> storedRefs,
            final Collection<? extends RowLike> sentPKs) throws SQLException {
        final Collection<? extends RowLike> refs;
        // References returned by the database take precedence over the keys that were sent. When
        // both are given, they must have the same size.
        if (storedRefs == null) {
            refs = sentPKs;
        } else {
            refs = storedRefs;
            assert sentPKs == null || sentPKs.size() == refs.size();
        }
        if (refs == null)
            return null;

        // The database returns the rows in no guaranteed order.
        final List<SQLRowValues> unsorted = SQLRowValuesListRSH.get(t).createFetcher(AbstractRowRSH.createSelectWherePK(t, refs), true).fetch();
        // keep the order of the passed refs if they have one
        if (unsorted.size() <= 1 || !(refs instanceof List))
            return unsorted;

        final List<RowRef> refList = refs.stream().map(RowLike::getRequiredRef).collect(Collectors.toList());
        // The fetched rows are reordered to match the position of their reference in the passed
        // list.
        return RowLike.sort(unsorted, refList);
    }

    // EventPolicy forms of the boolean methods, as TableValues calls them
    public final void insert(SQLTable t, EventPolicy fire) throws SQLException {
        insert(t, fire.fires());
    }

    public final int insertCount(SQLTable t, EventPolicy fire) throws SQLException {
        return insertCount(t, fire.fires());
    }

    public final List<Number> insertIDs(SQLTable t, EventPolicy fire) throws SQLException {
        return insertIDs(t, fire.fires());
    }

    public final <R extends RowLike> List<R> insertRows(final SQLTable t, ReturnedInfo<R> returnedInfo, final EventPolicy fire) throws SQLException {
        return insertRows(t, returnedInfo, fire.fires());
    }

    public final List<SQLRowValues> insertRowValues(final SQLTable t, final ReturnedInfo<?> returnedInfo, final List<? extends RowLike> sentPKs, final EventPolicy fire) throws SQLException {
        return insertRowValues(t, returnedInfo, sentPKs, fire.fires());
    }

    /**
     * Create an update builder to modify t with the values of this. E.g. :
     * <ul>
     * <li>With this :
     * 
     * <pre>
     * column1 | column2 | column3
     * v11     | v12     | v13
     * v21     | v22     | v23
     * </pre>
     * 
     * </li>
     * <li>We get :
     * 
     * <pre>
     * UPDATE t SET column2 = newValues.column2, column3 = newValues.column3
     * FROM constructor AS newValues
     * WHERE t.column1 = newValues.column1
     * </pre>
     * 
     * </li>
     * </ul>
     * 
     * @param t the table to update.
     * @return an update builder to modify t with the values of this.
     */
    public final UpdateBuilder createUpdateBuilder(SQLTable t) {
        return createUpdateBuilder(t, "newValues");
    }

    public final UpdateBuilder createUpdateBuilder(SQLTable t, String newValueAlias) {
        // Null, not an empty builder, is returned when there are no rows.
        if (isIntrinsicallyEmpty())
            return null;
        final String pkName = t.getKey().getName();
        final List<String> variableColumnsNames = getVariableColumnsNames();
        // The join to the new values uses the primary key, so the key must be a variable column.
        // Having it only as a constant does not count.
        if (!variableColumnsNames.contains(pkName))
            throw new IllegalStateException("Missing ID : " + this);
        final UpdateBuilder res = new UpdateBuilder(t);
        // Constant columns are set to the same literal value in every updated row.
        for (final Map.Entry<String, String> e : this.getConstantValues().entrySet())
            res.set(e.getKey(), e.getValue());

        final String constantTable = this.getTableSansConstants(newValueAlias);
        res.addVirtualJoin(constantTable, newValueAlias, true, pkName, pkName);
        // When the key is the only variable column, no column is set from the joined values. Only
        // the constants are set.
        if (variableColumnsNames.size() > 1) {
            for (final String f : variableColumnsNames) {
                if (!f.equals(pkName))
                    res.setFromVirtualJoinField(f, newValueAlias, f);
            }
        }
        return res;
    }

    public final String getUpsertQuery(SQLTable t) {
        // The upsert uses every column, constants included, in the same order as getValues().
        return getSyntax().getUpsertQuery(t, getColumnsNames(), this.getValues());
    }

    protected String varRowsToString() {
        return this.getVarRowsConstructor();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " for " + this.getColumnsNames() + " :\n" + "- " + this.getConstantValues() + "\n- "
                + this.varRowsToString();
    }
}
