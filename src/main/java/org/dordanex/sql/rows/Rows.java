/*
 * Keeps an immutable block of SQL value rows, stored as strings, with a fixed column count, an
 * optional type per column and the SQLSyntax that renders them. The package-private constructor
 * either adopts a list as is (safe) or copies it, checking each row's length and freezing each
 * row. subList, subsetOfColumns, join and concat derive new instances through the safe path over
 * unmodifiable views, and the getValues and table methods hand the rows to the syntax for
 * rendering.
 */
package org.dordanex.sql.rows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.sql.model.SQLType;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ExceptionUtils;

/**
 * An immutable list of SQL rows with an optional type for each column.
 * 
 * @see RowsAndColumns
 */
@Immutable
public final class Rows {

    /**
     * A negative count means up to the end, so with 10 elements offset 3 and count -1 give indexes
     * 3 to 10, while offset 3 and count 4 give 3 to 7; offset 0 with a negative count returns the
     * same list object, which subList relies on.
     */
    protected static final <V> List<V> getSubList(List<V> l, int offset, int count) {
        if (offset == 0 && count < 0)
            return l;
        return l.subList(offset, (count < 0) ? l.size() : offset + count);
    }

    /**
     * Joins the rows of all parts in order; every part must have the first part's column count,
     * syntax and types, otherwise requireEquals throws.
     */
    public static final Rows concat(List<Rows> rows) {
        final int listSize = rows.size();
        if (listSize == 0)
            throw new IllegalArgumentException("Empty list");

        final Rows first = rows.get(0);
        // A single part is returned unchanged, with no checks and no copy.
        if (listSize == 1)
            return first;

        // check
        int total = first.getRowCount();
        // The running total is used to size the combined list exactly.
        for (final Rows r : rows.subList(1, listSize)) {
            ExceptionUtils.requireEquals(r.getColumnCount(), first.getColumnCount(), "Column count mismatch");
            ExceptionUtils.requireEquals(r.getSyntax(), first.getSyntax(), "Syntax mismatch");
            ExceptionUtils.requireEquals(r.getTypes(), first.getTypes(), "Types mismatch");
            total += r.getRowCount();
        }

        final List<List<String>> sqlRows = new ArrayList<>(total);
        for (final Rows r : rows) {
            // just unmodifiable list
            sqlRows.addAll(r.getValuesList());
        }

        return new Rows(first.getColumnCount(), first.getTypes(), Collections.unmodifiableList(sqlRows), true,
                first.getSyntax());
    }

    private final List<List<String>> rows;
    private final int colCount;
    private final List<SQLType> types;
    private final SQLSyntax syntax;

    public Rows(int colCount, List<List<String>> rows, SQLSyntax syntax) {
        this(colCount, null, rows, false, syntax);
    }

    /**
     * When safe is true the caller guarantees that the list and each of its rows are unmodifiable
     * and colCount wide; otherwise they are checked and copied here, leaving the caller's list
     * untouched.
     */
    Rows(int colCount, List<SQLType> types, List<List<String>> rows, boolean safe, SQLSyntax syntax) {
        super();
        this.colCount = colCount;
        if (safe)
            this.rows = rows;
        else {
            List<List<String>> copy = new ArrayList<>(rows);
            // Any row whose length differs from colCount makes the whole construction fail.
            copy.replaceAll(l -> {
                    if (l.size() != colCount)
                        throw new IllegalArgumentException("Size mismatch, expected " + colCount + " got " + l);
                // must make each list unmodifiable to be safe
                return CollectionUtils.toImmutableList(l);
            });
            this.rows = Collections.unmodifiableList(copy);
        }

        this.syntax = syntax;

        // Types are either null for untyped rows or exactly one per column.
        if (types != null) {
            // no partial types
            ExceptionUtils.requireEquals(colCount, types.size(), "Incorrect types");
        }
        this.types = types;
    }

    public final int getRowCount() {
        return this.rows.size();
    }

    /**
     * Returns the number of <i>SQL</i> columns.
     * 
     * @return the number of <i>SQL</i> columns.
     */
    public final int getColumnCount() {
        return this.colCount;
    }

    /**
     * Returns the typing of the columns, if any.
     * 
     * @return the typing of the columns, if any, <code>null</code> if not.
     */
    public final List<SQLType> getTypes() {
        return this.types;
    }

    public final SQLSyntax getSyntax() {
        return this.syntax;
    }

    /**
     * An identical list from getValuesList means the whole range was asked for, so this instance
     * is reused.
     */
    public final Rows subList(int offset, int count) {
        final List<List<String>> subList = getValuesList(offset, count);
        if (subList == this.rows)
            return this;
        return new Rows(getColumnCount(), getTypes(), subList, true, getSyntax());
    }

    /**
     * Keeps columns from offset on, with a negative count meaning every remaining column, and
     * slices the types the same way when present.
     */
    public final Rows subsetOfColumns(int offset, int count) {
        if (offset == 0 && count < 0)
            return this;
        // With 5 columns, offset 2 and count -1 give toIndex 5 and actualCount 3.
        final int toIndex = (count < 0) ? getColumnCount() : offset + count;
        final int actualCount = toIndex - offset;
        // An empty column range, such as a count of 0, is rejected.
        if (actualCount == 0)
            throw new IllegalArgumentException("At least one column required");
        final List<List<String>> subList = new ArrayList<>(getRowCount());
        for (final List<String> r : this.rows) {
            subList.add(r.subList(offset, toIndex));
        }
        final List<SQLType> subListTypes = (getTypes() == null) ? null : getTypes().subList(offset, toIndex);

        return new Rows(actualCount, subListTypes, Collections.unmodifiableList(subList), true, getSyntax());
    }

    /**
     * Joins side by side: row i of the result is row i of this followed by row i of o, so both
     * must have the same row count and syntax.
     */
    public final Rows join(Rows o) {
        ExceptionUtils.requireEquals(getRowCount(), o.getRowCount(), "Row count mismatch");
        ExceptionUtils.requireEquals(getSyntax(), o.getSyntax(), "Syntax mismatch");
        final List<List<String>> joinedList = new ArrayList<>(getRowCount());
        final Iterator<List<String>> oIter = o.getValuesList().iterator();
        for (final List<String> r : this.rows) {
            joinedList.add(CollectionUtils.cat(r, oIter.next()));
        }
        assert !oIter.hasNext();

        // The result is typed only when both sides are typed, since a partial type list is not
        // allowed.
        List<SQLType> joinedTypes = (getTypes() == null || o.getTypes() == null) ? null : CollectionUtils.cat(getTypes(), o.getTypes());
        return new Rows(getColumnCount() + o.getColumnCount(), joinedTypes, Collections.unmodifiableList(joinedList), true, getSyntax());
    }

    public final RowsAndColumns withColumns(String... colsNames) {
        return this.withColumns(Arrays.asList(colsNames));
    }

    public final RowsAndColumns withColumns(List<String> colsNames) {
        return this.withColumns(colsNames, Collections.<String, String>emptyMap());
    }

    public final RowsAndColumns withColumns(List<String> colsNames, Map<String, String> constCols) {
        return new RowsAndColumns(this, colsNames, constCols);
    }

    // ** values
    public final List<List<String>> getValuesList() {
        return this.getValuesList(0, -1);
    }

    /**
     * Uses the same offset and count rules as getSubList.
     */
    public final List<List<String>> getValuesList(int offset, int count) {
        return getSubList(this.rows, offset, count);
    }

    public final String getValues() {
        return this.getValues(0, -1);
    }

    /**
     * The syntax needs the column count as well as the selected rows.
     */
    public final String getValues(int offset, int count) {
        return getSyntax().getValues(this.getValuesList(offset, count), getColumnCount());
    }

    public final String getTableStatement() {
        return getSyntax().getConstantTableStatement(getValuesList(), getColumnCount());
    }

    public final String getTable(String alias, List<String> columnsAlias) {
        return getSyntax().getConstantTable(getValuesList(), alias, columnsAlias);
    }

    @Override
    public String toString() {
        return getRowCount() + " row(s) with " + getColumnCount() + " column(s)";
    }

}
