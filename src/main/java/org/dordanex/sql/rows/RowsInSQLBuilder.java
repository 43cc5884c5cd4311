package org.dordanex.sql.rows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.sql.model.SQLType;
import org.dordanex.utils.CollectionUtils;

/**
 * Builds a {@link Rows} by adding rows of SQL strings. Use {@link RowsBuilder} if you add Java
 * objects. If <code>CAST_FIRST_ROW</code> is set, the values of the first row are cast to the
 * column types.
 */
public final class RowsInSQLBuilder extends AbstractTypedRowsBuilder {

    private final List<List<String>> rows;

    public RowsInSQLBuilder(SQLSyntax syntax, List<SQLType> types) {
        this(syntax, types, 32);
    }

    public RowsInSQLBuilder(SQLSyntax syntax, List<SQLType> types, int initialSize) {
        super(syntax, types);
        this.rows = new ArrayList<>(initialSize);
    }

    @Override
    public final void addRow(List<?> values) {
        checkSize(values);
        final int colCount = getColumnCount();
        // will check
        addRowInSQL(AbstractTypedRowsBuilder.getRowInSQL(values, getTypes(), colCount, CAST_FIRST_ROW && getRowCount() == 0));
    }

    public final void addRowInSQL(List<String> values) {
        checkSize(values);
        final List<String> immutable;
        // Casting only the first row's values is done to fix the column types of the whole
        // constant table.
        if (CAST_FIRST_ROW && getRowCount() == 0) {
            // correct first row "manually"
            final List<String> mutable = new ArrayList<String>(getColumnCount());
            for (int i = 0; i < getTypes().size(); i++) {
                // cast each value to its column type
                mutable.add(cast(getTypes().get(i), values.get(i)));
            }
            immutable = Collections.unmodifiableList(mutable);
        } else {
            immutable = CollectionUtils.toImmutableList(values);
        }
        this.rows.add(immutable);
    }

    @Override
    public final int getRowCount() {
        return this.rows.size();
    }

    @Override
    public List<List<String>> getValuesList() {
        // A snapshot is returned, so rows added or a clear() afterwards do not show in it.
        return CollectionUtils.toImmutableList(this.rows);
    }

    @Override
    public void clear() {
        this.rows.clear();
    }

}
