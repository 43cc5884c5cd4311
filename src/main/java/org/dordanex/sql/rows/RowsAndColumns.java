package org.dordanex.sql.rows;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.sql.model.SQLTable;

/**
 * An object which can be {@link #getTableStatement() transformed} into a table statement.
 */
@Immutable
public final class RowsAndColumns extends AbstractRowsAndColumns {
    private final Rows rows;

    /**
     * Creates a new RowsAndColumns without constants.
     * 
     * @param rows
     *            the rows.
     * @param colsNames
     *            the column names.
     */
    public RowsAndColumns(Rows rows, List<String> colsNames) {
        this(rows, colsNames, Collections.<String, String>emptyMap());
    }

    /**
     * Creates a new RowsAndColumns.
     * 
     * @param rows
     *            the rows.
     * @param colsNames
     *            the column names of the corresponding <i>SQL</i> columns.
     * @param constantCols
     *            fields constant along <i>every</i> row.
     * 
     * @throws IllegalArgumentException
     *             if the number of colsNames does not match the column count of
     *             <code>rows</code>.
     */
    public RowsAndColumns(Rows rows, List<String> colsNames, Map<String, String> constantCols) {
        super(colsNames, constantCols);
        // Names must match the SQL columns one to one; constant columns are counted separately.
        if (rows.getColumnCount() != colsNames.size())
            throw new IllegalArgumentException("Names count mismatch, expected " + rows.getColumnCount() + " got " + colsNames);

        this.rows = rows;
    }

    @Override
    public final SQLSyntax getSyntax() {
        return getRows().getSyntax();
    }

    @Override
    public final Rows getRows() {
        return this.rows;
    }

    /**
     * @return the count of rows.
     */
    public final int getRowCount() {
        return getRows().getRowCount();
    }

    @Override
    public boolean isIntrinsicallyEmpty() {
        // Only the variable rows count here, so rows made only of constants still count as empty.
        if (getRowCount() == 0)
            return true;

        return false;
    }

    @Override
    protected final String getVarRowsConstructor() {
        return getVarRowsConstructor(0, -1);
    }

    protected final String getVarRowsConstructor(int offset, int count) {
        return this.getRows().subList(offset, count).getTableStatement();
    }

    public final String getTableStatement(int offset, int count) {
        return this.getTableStatement(this.getVarRowsConstructor(offset, count));
    }

    @Override
    protected String getValues() {
        return this.getValues(0, -1);
    }


    protected final String getValues(int offset, int count) {
        // without constants the plain values are enough
        if (this.getConstantValues().isEmpty()) {
            return this.getRows().getValues(offset, count);
        }

        return this.getTableStatement(offset, count);
    }

    @Override
    public final String getFieldsAndVals() {
        return getFieldsAndVals(0, -1);
    }

    protected final String getFieldsAndVals(int offset, int count) {
        return getQuotedFields() + getValues(offset, count);
    }

    /**
     * Perform all inserts in this table row in batch of the given length(s).
     * 
     * @param t
     *            the table to insert to.
     * @param batchSize
     *            the max length of each batch of inserts. For instance with a size of 2, 5 rows
     *            would be inserted in 3 batches of sizes 2, 2 and 1.
     * @return the number of inserts.
     * @throws SQLException
     *             if a problem occurs.
     * @throws IllegalArgumentException
     *             if <code>batchSize < 1</code>.
     */
    public final long batchInsert(SQLTable t, final int batchSize) throws SQLException {
        // validate
        if (batchSize < 1)
            throw new IllegalArgumentException("Batch size too small : " + batchSize);
        final int rowCount = getRowCount();
        if (rowCount == 0)
            return 0;

        // compute sub arrays of batch size
        final int fullBatchCount = rowCount / batchSize;
        final int lastBatchSize = rowCount % batchSize;
        final int batchCount = lastBatchSize > 0 ? fullBatchCount + 1 : fullBatchCount;

        final List<String> inserts = new ArrayList<>();
        int offset = 0;
        for (int i = 0; i < batchCount; i++) {
            // The last batch takes the remainder, and only when it is non-zero; an exact division
            // leaves no empty batch.
            final int count = i < fullBatchCount ? batchSize : lastBatchSize;
            inserts.add("INSERT INTO " + t.getSQL() + " " + this.getFieldsAndVals(offset, count));
            offset += count;
        }
        assert offset == rowCount;
        // get0() takes the first part of the batch result, which this method returns as its insert
        // count.
        final long res = t.getDBSystemRoot().getDataSource().executeBatch(inserts, true).get0();
        // table-wide event since the inserted rows aren't known individually
        t.fireTableModified();

        return res;
    }

    @Override
    protected String varRowsToString() {
        return getRows().toString();
    }
}
