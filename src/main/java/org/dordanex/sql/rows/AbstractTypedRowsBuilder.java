package org.dordanex.sql.rows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.sql.model.SQLSystem;
import org.dordanex.sql.model.SQLType;
import org.dordanex.utils.CollectionUtils;

/**
 * Builds {@link Rows} of values of known types.
 */
public abstract class AbstractTypedRowsBuilder {

    /**
     * Whether only the values of the first row are cast to their type: PostgreSQL gives a column
     * of a VALUES the type of its first value.
     */
    public static final boolean CAST_FIRST_ROW = true;

    /**
     * A value written as SQL and cast to a type.
     * 
     * @param type the type.
     * @param value the value.
     * @return the SQL, e.g. <code>CAST(12 AS integer)</code>.
     */
    public static String toCastedSQL(final SQLType type, final Object value) {
        // The literal and the cast are always written in PostgreSQL syntax, whatever syntax a
        // builder instance was given.
        final SQLSyntax syntax = SQLSyntax.get(SQLSystem.POSTGRESQL);
        return syntax.cast(syntax.getLiteral(value), type.getJavaType());
    }

    /**
     * Reads the first colCount entries of values and types. If either list is shorter this throws
     * IndexOutOfBoundsException, and longer lists are cut to colCount.
     */
    static List<String> getRowInSQL(final List<?> values, final List<SQLType> types, final int colCount, final boolean cast) {
        final SQLSyntax syntax = SQLSyntax.get(SQLSystem.POSTGRESQL);
        final List<String> res = new ArrayList<String>(colCount);
        for (int i = 0; i < colCount; i++)
            res.add(cast ? toCastedSQL(types.get(i), values.get(i)) : syntax.getLiteral(values.get(i)));
        return Collections.unmodifiableList(res);
    }

    static List<List<String>> getValuesInSQL(final List<List<?>> rows, final List<SQLType> types) {
        final List<List<String>> res = new ArrayList<List<String>>(rows.size());
        for (final List<?> r : rows)
            res.add(getRowInSQL(r, types, types.size(), CAST_FIRST_ROW && res.isEmpty()));
        return Collections.unmodifiableList(res);
    }

    private final SQLSyntax syntax;
    private final List<SQLType> types;

    protected AbstractTypedRowsBuilder(final SQLSyntax syntax, final List<SQLType> types) {
        this.syntax = syntax;
        this.types = CollectionUtils.toImmutableList(types);
    }

    public final List<SQLType> getTypes() {
        return this.types;
    }

    public final int getColumnCount() {
        return this.types.size();
    }

    protected final void checkSize(final List<?> values) {
        if (values.size() != this.getColumnCount())
            throw new IllegalArgumentException("Size mismatch, expected " + this.getColumnCount() + " got " + values);
    }

    /**
     * Casts SQL to a type.
     * 
     * @param type the type.
     * @param sql the SQL of a value.
     * @return the cast SQL.
     */
    protected final String cast(final SQLType type, final String sql) {
        return this.syntax.cast(sql, type.getJavaType());
    }

    public abstract void addRow(List<?> values);

    public abstract int getRowCount();

    /**
     * @return the SQL of each value of each row.
     */
    public abstract List<List<String>> getValuesList();

    public abstract void clear();

    public final Rows build() {
        // The column count passed always equals the number of types.
        return new Rows(this.getColumnCount(), this.types, this.getValuesList(), true, this.syntax);
    }
}
