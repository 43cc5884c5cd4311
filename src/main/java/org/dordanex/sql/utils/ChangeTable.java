package org.dordanex.sql.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLFieldPropertyValues;
import org.dordanex.sql.model.SQLName;
import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.graph.Link;

/**
 * A change of the structure of a table: its creation or its alteration.
 * 
 * @param <T> the type of this.
 */
public abstract class ChangeTable<T extends ChangeTable<T>> {

    // the largest length of a varchar in PostgreSQL
    private static final int MAX_VARCHAR = 10485760;

    /**
     * A foreign key column and its target.
     */
    public static final class ForeignColSpec {

        /**
         * A column pointing to a table.
         * 
         * @param t the target table.
         * @param nullable whether the column may be empty.
         * @return the spec, its column named "ID_" + the table name.
         */
        public static ForeignColSpec fromTable(final SQLTable t, final boolean nullable) {
            // The column type is copied from the target key's declaration, so both sides share one
            // type. The spec takes its nullability from the argument.
            return new ForeignColSpec("ID_" + t.getName(), t.getSQLName(), t.getKey().getName(), t.getKey().getTypeDecl(), nullable);
        }

        /**
         * A column pointing to a table being created.
         * 
         * @param ct the table being created, with an ID.
         * @return the spec, its column named "ID_" + the table name.
         */
        public static ForeignColSpec fromCreateTable(final SQLCreateTableBase<?> ct) {
            // Without a created ID there is no key to reference.
            if (!ct.isCreateID())
                throw new IllegalArgumentException("No ID in " + ct.getName());
            // The ID is taken as "integer" in the root's schema, and the column is always
            // nullable.
            return new ForeignColSpec("ID_" + ct.getName(), new SQLName(ct.getRoot().getName(), ct.getName()), SQLCreateTableBase.ID_NAME, "integer", true);
        }

        /**
         * This is the only non-final field, so setColumnName can replace the "ID_" + table name
         * picked by the factories.
         */
        private String columnName;
        private final SQLName target;
        private final String targetKey;
        private final String type;
        private final boolean nullable;

        private ForeignColSpec(final String columnName, final SQLName target, final String targetKey, final String type, final boolean nullable) {
            this.columnName = columnName;
            this.target = target;
            this.targetKey = targetKey;
            this.type = type;
            this.nullable = nullable;
        }

        public final ForeignColSpec setColumnName(final String columnName) {
            this.columnName = columnName;
            return this;
        }
    }

    private final SQLSyntax syntax;
    private final String name;
    private final List<String> columns = new ArrayList<String>();
    private final List<String> constraints = new ArrayList<String>();

    protected ChangeTable(final SQLSyntax syntax, final String name) {
        this.syntax = syntax;
        this.name = name;
    }

    public final SQLSyntax getSyntax() {
        return this.syntax;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * @return the schema of the table.
     */
    public abstract DBRoot getRoot();

    @SuppressWarnings("unchecked")
    protected final T thisAsT() {
        // Unchecked, but it holds as long as each subclass passes itself as T, as AlterTable does.
        return (T) this;
    }

    protected final List<String> getColumns() {
        // Read-only views: subclasses read them, and only the add methods append.
        return Collections.unmodifiableList(this.columns);
    }

    protected final List<String> getConstraints() {
        return Collections.unmodifiableList(this.constraints);
    }

    protected final String quote(final String id) {
        return this.syntax.quoteIdentifier(id);
    }

    /**
     * Adds a column.
     * 
     * @param colName the name.
     * @param definition its declaration, e.g. <code>integer DEFAULT 0 NOT NULL</code>.
     * @return this.
     */
    public final T addColumn(final String colName, final String definition) {
        // The name is quoted; the definition is inserted as given.
        this.columns.add(this.quote(colName) + " " + definition);
        return this.thisAsT();
    }

    /**
     * Adds a column.
     * 
     * @param colName the name.
     * @param props its type, default and nullability (the name is ignored).
     * @return this.
     */
    public final T addColumn(final String colName, final SQLFieldPropertyValues props) {
        // Only an explicit FALSE gives NOT NULL, so an unset nullability counts as nullable.
        return this.addColumn(colName, getDecl(props.getType(), props.getDefaultVal(), !Boolean.FALSE.equals(props.getNullable())));
    }

    // a column type followed by its default and its NOT NULL, e.g. integer DEFAULT 0 NOT NULL
    private static String getDecl(final String type, final Object defaultValue, final boolean nullable) {
        // The default is written with its toString, so a String default must already be an SQL
        // literal. Default 0, not nullable gives "integer DEFAULT 0 NOT NULL".
        return type + (defaultValue == null ? "" : " DEFAULT " + defaultValue) + (nullable ? "" : " NOT NULL");
    }

    /**
     * Adds a varchar column.
     * 
     * @param colName the name.
     * @param count the maximum length.
     * @param lenient <code>true</code> to use the largest length allowed by the system if
     *        <code>count</code> is too large, <code>false</code> to fail.
     * @param defaultValue the SQL default, <code>null</code> for none.
     * @param nullable whether the column may be empty.
     * @return this.
     */
    public final T addVarCharColumn(final String colName, final int count, final boolean lenient, final String defaultValue, final boolean nullable) {
        final int length;
        // Only the upper bound is checked. A count of 10485761 becomes MAX_VARCHAR when lenient
        // and throws otherwise.
        if (count <= MAX_VARCHAR)
            length = count;
        else if (lenient)
            length = MAX_VARCHAR;
        else
            throw new IllegalArgumentException("Length too large for " + colName + " : " + count);
        return this.addColumn(colName, getDecl("character varying(" + length + ")", defaultValue, nullable));
    }

    /**
     * Adds a varchar column, empty by default and never <code>null</code>.
     * 
     * @param colName the name.
     * @param count the maximum length.
     * @return this.
     */
    public final T addVarCharColumn(final String colName, final int count) {
        // Count 50 gives "character varying(50) DEFAULT '' NOT NULL"; a count above MAX_VARCHAR
        // throws, since lenient is false.
        return this.addVarCharColumn(colName, count, false, "''", false);
    }

    /**
     * Adds an integer column, never <code>null</code>.
     * 
     * @param colName the name.
     * @param defaultValue the default, also given to the existing rows.
     * @return this.
     */
    public final T addIntegerColumn(final String colName, final int defaultValue) {
        return this.addIntegerColumn(colName, Integer.valueOf(defaultValue), false);
    }

    /**
     * Adds an integer column.
     * 
     * @param colName the name.
     * @param defaultValue the default, also given to the existing rows, <code>null</code> for none.
     * @param nullable whether the column may be empty.
     * @return this.
     */
    public final T addIntegerColumn(final String colName, final Integer defaultValue, final boolean nullable) {
        return this.addColumn(colName, getDecl("integer", defaultValue, nullable));
    }

    /**
     * Adds a decimal column.
     * 
     * @param colName the name.
     * @param precision the number of digits.
     * @param scale the number of digits after the decimal point.
     * @param defaultValue the default, also given to the existing rows, <code>null</code> for none.
     * @param nullable whether the column may be empty.
     * @return this.
     */
    public final T addDecimalColumn(final String colName, final int precision, final int scale, final BigDecimal defaultValue, final boolean nullable) {
        // toPlainString avoids exponent notation, so 1E+3 is written 1000.
        return this.addColumn(colName, getDecl("numeric(" + precision + "," + scale + ")", defaultValue == null ? null : defaultValue.toPlainString(), nullable));
    }

    /**
     * Adds a boolean column.
     * 
     * @param colName the name.
     * @param defaultValue the default, also given to the existing rows, <code>null</code> for none.
     * @param nullable whether the column may be empty.
     * @return this.
     */
    public final T addBooleanColumn(final String colName, final Boolean defaultValue, final boolean nullable) {
        // Boolean.toString writes the literals true and false.
        return this.addColumn(colName, getDecl("boolean", defaultValue, nullable));
    }

    /**
     * Adds an instant column, filled by default with the time of the transaction.
     * 
     * @param colName the name.
     * @param precision the number of digits of the fraction of seconds.
     * @param nullable whether the column may be empty.
     * @return this.
     */
    public final T addOffsetDateTimeColumnDefaultsToNow(final String colName, final int precision, final boolean nullable) {
        // The default is the SQL keyword, written unquoted.
        return this.addColumn(colName, getDecl(this.syntax.getInstantType(precision), "CURRENT_TIMESTAMP", nullable));
    }

    public final T addUniqueConstraint(final String constraintName, final List<String> cols) {
        // Each column is quoted, and the list order becomes the constraint's column order. An
        // empty list gives "UNIQUE ()".
        this.constraints.add("CONSTRAINT " + this.quote(constraintName) + " UNIQUE (" + cols.stream().map(this::quote).collect(Collectors.joining(", ")) + ")");
        return this.thisAsT();
    }

    /**
     * Adds a nullable column pointing to the primary key of a table.
     * 
     * @param fk the name of the column.
     * @param target the table it points to.
     * @return this.
     */
    public final T addForeignColumn(final String fk, final SQLTable target) {
        // Both the update and the delete rule are RESTRICT.
        return this.addForeignColumn(ForeignColSpec.fromTable(target, true).setColumnName(fk), Link.Rule.RESTRICT, Link.Rule.RESTRICT);
    }

    /**
     * Adds a nullable column pointing to the primary key of a table created before this change.
     * 
     * @param fk the name of the column.
     * @param target the creation of the table it points to.
     * @return this.
     */
    public final T addForeignColumn(final String fk, final SQLCreateTable target) {
        return this.addForeignColumn(ForeignColSpec.fromCreateTable(target).setColumnName(fk), Link.Rule.RESTRICT, Link.Rule.RESTRICT);
    }

    public final T addForeignColumn(final ForeignColSpec spec, final Link.Rule updateRule, final Link.Rule deleteRule) {
        // The column goes into the column list and the constraint into constraints, so AlterTable
        // emits the constraint after the added columns.
        this.addColumn(spec.columnName, spec.type + (spec.nullable ? "" : " NOT NULL"));
        // The target is quoted by SQLName; the column and key are quoted with this syntax.
        this.constraints.add("FOREIGN KEY (" + this.quote(spec.columnName) + ") REFERENCES " + spec.target.quote() + " (" + this.quote(spec.targetKey) + ") ON UPDATE " + updateRule.asString()
                + " ON DELETE " + deleteRule.asString());
        return this.thisAsT();
    }

    /**
     * Whether this changes nothing.
     * 
     * @return <code>true</code> if {@link #asString()} would be useless.
     */
    public abstract boolean isEmpty();

    /**
     * The DDL.
     * 
     * @return the SQL of this change.
     */
    public abstract String asString();

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + this.asString();
    }
}
