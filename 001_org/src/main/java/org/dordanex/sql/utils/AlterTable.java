package org.dordanex.sql.utils;

import java.util.ArrayList;
import java.util.List;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLFieldPropertyValues;
import org.dordanex.sql.model.SQLTable;

/**
 * The alteration of an existing table.
 */
public final class AlterTable extends ChangeTable<AlterTable> {

    private final SQLTable table;
    private final List<String> alterClauses = new ArrayList<String>();

    public AlterTable(final SQLTable table) {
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
        final String col = "ALTER COLUMN " + this.quote(colName);
        if (props.getType() != null)
            this.alterClauses.add(col + " TYPE " + props.getType());
        if (props.hasDefaultVal())
            this.alterClauses.add(col + (props.getDefaultVal() == null ? " DROP DEFAULT" : " SET DEFAULT " + props.getDefaultVal()));
        if (props.getNullable() != null)
            this.alterClauses.add(col + (props.getNullable() ? " DROP" : " SET") + " NOT NULL");
        return this;
    }

    @Override
    public final boolean isEmpty() {
        return this.alterClauses.isEmpty() && this.getColumns().isEmpty() && this.getConstraints().isEmpty();
    }

    @Override
    public final String asString() {
        final List<String> clauses = new ArrayList<String>();
        for (final String c : this.getColumns())
            clauses.add("ADD COLUMN " + c);
        clauses.addAll(this.alterClauses);
        for (final String c : this.getConstraints())
            clauses.add("ADD " + c);
        return "ALTER TABLE " + this.table.getSQL() + " " + String.join(", ", clauses);
    }
}
