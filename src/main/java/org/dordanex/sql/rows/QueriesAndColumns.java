package org.dordanex.sql.rows;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.utils.CollectionUtils;

/**
 * A list of queries whose columns are known.
 */
public final class QueriesAndColumns extends AbstractRowsAndColumns {

    private final SQLSyntax syntax;
    private final List<String> queries;

    /**
     * Creates a new QueriesAndColumns.
     * 
     * @param syntax
     *            the syntax of the queries.
     * @param queries
     *            the queries that will be joined with <code>UNION ALL</code>.
     * @param colsNames
     *            the name of the columns.
     */
    public QueriesAndColumns(SQLSyntax syntax, List<String> queries, List<String> colsNames) {
        this(syntax, queries, colsNames, Collections.<String, String>emptyMap());
    }

    /**
     * Creates a new QueriesAndColumns.
     * 
     * @param syntax
     *            the syntax of the queries and the constant cols.
     * @param queries
     *            the queries that will be joined with <code>UNION ALL</code>.
     * @param colsNames
     *            the name of the variable columns.
     * @param constantCols
     *            constant values.
     * @see #QueriesAndColumns(SQLSyntax, List, List)
     */
    public QueriesAndColumns(SQLSyntax syntax, List<String> queries, List<String> colsNames,
            Map<String, String> constantCols) {
        super(colsNames, constantCols);
        // The queries are copied into an immutable list, so later changes to the caller's list do
        // not affect the generated SQL.
        this.queries = CollectionUtils.toImmutableList(queries);
        this.syntax = syntax;
    }

    @Override
    public final SQLSyntax getSyntax() {
        return this.syntax;
    }

    @Override
    public Rows getRows() {
        // These rows exist only as query text, so there are no Rows to return and callers must
        // handle null.
        return null;
    }

    @Override
    public boolean isIntrinsicallyEmpty() {
        return this.queries.isEmpty();
    }

    @Override
    protected final String getVarRowsConstructor() {
        // With no queries, a union would be empty SQL, so the syntax's select with no rows keeps
        // the column count and names valid.
        if (isIntrinsicallyEmpty()) {
            return getSyntax().getNoRowsSelect(getColumnCount(), getVariableColumnsNames());
        } else {
            // UNION ALL keeps duplicate rows; UNION would drop them. Every query must therefore
            // yield the variable columns in the same order.
            return CollectionUtils.join(this.queries, "\nUNION ALL\n");
        }
    }
}
