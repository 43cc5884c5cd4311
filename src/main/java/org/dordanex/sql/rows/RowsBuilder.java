package org.dordanex.sql.rows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.sql.model.SQLType;
import org.dordanex.utils.ExceptionUtils;

/**
 * Builds a {@link Rows} by adding rows of Java {@link Object}s, the corresponding <i>SQL</i>
 * representation will be computed every time. Use {@link RowsInSQLBuilder} if your values are SQL to
 * begin with.
 */
public final class RowsBuilder extends AbstractTypedRowsBuilder {

    private final List<List<?>> rows;

    public RowsBuilder(SQLSyntax syntax, List<SQLType> types) {
        // 32 is only the starting capacity of the list; the list still grows beyond it as rows are
        // added.
        this(syntax, types, 32);
    }

    public RowsBuilder(SQLSyntax syntax, List<SQLType> types, int initialSize) {
        super(syntax, types);
        this.rows = new ArrayList<>(initialSize);
    }

    @Override
    public final void addRow(List<?> values) {
        checkSize(values);
        // The caller's list is stored without a copy, so changing it later changes this builder's
        // contents.
        this.rows.add(values);
    }

    @Override
    public final int getRowCount() {
        return this.rows.size();
    }

    @Override
    public List<List<String>> getValuesList() {
        // SQL is computed again from the Java objects on every call, as the class comment says, so
        // callers should cache the result if it is used repeatedly.
        return getValuesInSQL(this.rows, getTypes());
    }

    @Override
    public void clear() {
        this.rows.clear();
    }

    /**
     * Utility methods to build a list out of a given column, all entries of the given column are
     * simply returned.
     * 
     * @param colIndex
     *            the column to extract.
     * @return an immutable list of the values of the column.
     */
    public final List<Object> buildColumnList(int colIndex) {
        return buildColumnList(colIndex, Object.class);
    }

    public final <T> List<T> buildColumnList(int colIndex, Class<T> clazz) {
        final List<T> res = new ArrayList<>(this.getRowCount());
        return Collections.unmodifiableList(collectColumn(colIndex, clazz, res));
    }

    private void checkColumnIndex(int colIndex) {
        // An index outside [0, column count) fails early instead of throwing from inside the loop.
        if (colIndex < 0 || colIndex >= getColumnCount())
            throw new IllegalArgumentException("Wrong column index : " + colIndex);
    }

    public final <T, C extends Collection<T>> C collectColumn(int colIndex, Class<T> clazz, C res) {
        checkColumnIndex(colIndex);
        for (final List<?> r : this.rows) {
            // A value of the wrong class throws ClassCastException partway through, leaving res
            // partly filled.
            res.add(clazz.cast(r.get(colIndex)));
        }
        return res;
    }

    public final <S, C extends Collection<List<S>>> C collectColumns(int[] colIndexes, Class<? extends S> clazz, C res) {
        return collectColumns(colIndexes, Collections.nCopies(getLength(colIndexes), clazz), res);
    }

    private int getLength(int[] colIndexes) {
        // A null index array stands for every column, in order.
        return colIndexes == null ? getColumnCount() : colIndexes.length;
    }

    public final <S, C extends Collection<List<S>>> C collectColumns(int[] colIndexes, List<Class<? extends S>> classes, C res) {
        final int length = getLength(colIndexes);
        // One class is needed per selected column. For example, indexes {0, 2} need two classes.
        ExceptionUtils.requireEquals(length, classes.size(), "Classes size mismatch");
        if (colIndexes != null)
            for (final int colIndex : colIndexes) {
                checkColumnIndex(colIndex);
            }
        for (final List<?> r : this.rows) {
            final List<S> l = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                final Object obj = r.get(colIndexes == null ? i : colIndexes[i]);
                l.add(classes.get(i).cast(obj));
            }
            res.add(l);
        }
        return res;
    }
}
