package org.dordanex.sql.utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.dordanex.sql.command.AbstractCommand;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLFieldPropertyValues;
import org.dordanex.sql.model.SQLTable;

/**
 * The alteration of an existing table.
 */
public final class AlterTable extends ChangeTable<AlterTable> {

    private final SQLTable table;
    private final List<String> alterClauses = new ArrayList<String>();

    public AlterTable(final SQLTable table) {
        // Only the bare name goes to the parent; asString renders the table through getSQL
        // instead.
        super(table.getDBSystemRoot().getSyntax(), table.getName());
        this.table = table;
    }

    public final SQLTable getTable() {
        return this.table;
    }

    @Override
    public final DBRoot getRoot() {
        return this.table.getDBRoot();
    }

    /**
     * Changes the properties of a column; unset properties are left as they are.
     * 
     * @param colName the column.
     * @param props the new type, default and nullability.
     * @return this.
     */
    public final AlterTable alterColumn(final String colName, final SQLFieldPropertyValues props) {
        // Each set property becomes its own clause inside a single ALTER TABLE. Props with nothing
        // set add no clause.
        final String col = "ALTER COLUMN " + this.quote(colName);
        if (props.getType() != null)
            this.alterClauses.add(col + " TYPE " + props.getType());
        if (props.hasDefaultVal())
            this.alterClauses.add(col + (props.getDefaultVal() == null ? " DROP DEFAULT" : " SET DEFAULT " + props.getDefaultVal()));
        if (props.getNullable() != null)
            this.alterClauses.add(col + (props.getNullable() ? " DROP" : " SET") + " NOT NULL");
        return this;
    }

    /**
     * Changes some properties of a column.
     * 
     * @param colName the column.
     * @param toAlter the properties to change, the others are left as they are.
     * @param type the new SQL type, e.g. "varchar(256)".
     * @param defaultVal the new default as an SQL expression, <code>null</code> for none.
     * @param nullable whether the column may be empty.
     * @return this.
     */
    public final AlterTable alterColumn(final String colName, final Set<SQLField.Properties> toAlter, final String type, final String defaultVal, final boolean nullable) {
        // Properties outside toAlter stay unset, so their arguments are ignored, nullable
        // included.
        final SQLFieldPropertyValues.Builder b = SQLFieldPropertyValues.newBuilder();
        if (toAlter.contains(SQLField.Properties.TYPE))
            b.setType(type);
        if (toAlter.contains(SQLField.Properties.DEFAULT))
            b.setDefaultVal(defaultVal);
        if (toAlter.contains(SQLField.Properties.NULLABLE))
            b.setNullable(nullable);
        return this.alterColumn(colName, b.build());
    }

    /**
     * Adds or removes the NOT NULL constraint of a column.
     * 
     * @param colName the column.
     * @param nullable whether the column may be empty.
     * @return this.
     */
    public final AlterTable alterColumnNullable(final String colName, final boolean nullable) {
        return this.alterColumn(colName, SQLFieldPropertyValues.newBuilder().setNullable(nullable).build());
    }

    /**
     * Removes a column.
     * 
     * @param colName the column.
     * @return this.
     */
    public final AlterTable dropColumn(final String colName) {
        this.alterClauses.add("DROP COLUMN " + this.quote(colName));
        return this;
    }

    /**
     * Executes this change, then reloads the schema of the table.
     * 
     * @throws SQLException if the change fails.
     */
    public final void execute() throws SQLException {
        AbstractCommand.execute(this.table.getDBSystemRoot(), Collections.singletonList(this));
    }

    @Override
    public final boolean isEmpty() {
        // A constraint alone counts as a change, e.g. a unique constraint with no new column.
        return this.alterClauses.isEmpty() && this.getColumns().isEmpty() && this.getConstraints().isEmpty();
    }

    @Override
    public final String asString() {
        final List<String> clauses = new ArrayList<String>();
        // Clauses come in this order: added columns, then alterations, then constraints, joined by
        // commas. With none, the string ends after the table name, which isEmpty reports.
        for (final String c : this.getColumns())
            clauses.add("ADD COLUMN " + c);
        clauses.addAll(this.alterClauses);
        for (final String c : this.getConstraints())
            clauses.add("ADD " + c);
        return "ALTER TABLE " + this.table.getSQL() + " " + String.join(", ", clauses);
    }
}
