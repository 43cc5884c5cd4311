package org.dordanex.sql.model;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.dordanex.sql.rsh.AbstractRowRSH;
import org.dordanex.sql.rsh.RowRefListRSH;
import org.dordanex.sql.rsh.SQLRowValuesListRSH;

/**
 * What an INSERT or UPDATE returns about the rows it changed.
 * 
 * @param <R> the type of returned rows.
 */
public abstract class ReturnedInfo<R extends RowLike> {

    /**
     * The number of changed rows, and the rows if returned.
     * 
     * @param <R> the type of rows.
     */
    public static final class Result<R extends RowLike> {
        private final int count;
        private final List<R> rows;

        private Result(final int count, final List<R> rows) {
            this.count = count;
            this.rows = rows;
        }

        public final int getCount() {
            return this.count;
        }

        /**
         * @return the changed rows, <code>null</code> if not returned.
         */
        public final List<R> getRows() {
            return this.rows;
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() + " " + this.count + (this.rows == null ? "" : " " + this.rows);
        }
    }

    /**
     * The count is the list size. The rows are an unmodifiable view, so later changes to the
     * passed list still show through.
     */
    public static <R extends RowLike> Result<R> createResult(final List<R> rows) {
        return new Result<R>(rows.size(), Collections.unmodifiableList(rows));
    }

    /**
     * For queries that return no rows, getRows() is null.
     */
    public static <R extends RowLike> Result<R> createResult(final int count) {
        return new Result<R>(count, null);
    }

    /**
     * Only the number of changed rows.
     */
    public static final ReturnedInfo<RowLike> NONE = new ReturnedInfo<RowLike>(null) {
        @Override
        public Result<RowLike> execute(final String query, final SQLTable t) throws SQLException {
            return createResult(t.getDBSystemRoot().getDataSource().executeUpdate(query));
        }
    };

    /**
     * The primary keys of the changed rows.
     */
    public static final ReturnedInfo<RowRef> REFS = new RowsReturned<RowRef>(RowRef.class) {
        @Override
        protected String getReturning(final SQLTable t) {
            return t.getKey().getQuotedName();
        }

        @Override
        protected AbstractRowRSH<RowRef> getRSH(final SQLTable t) {
            return RowRefListRSH.get(t);
        }
    };

    /**
     * The changed rows with all their fields.
     */
    public static final ReturnedInfo<SQLRowValues> ROW_VALUES = new RowsReturned<SQLRowValues>(SQLRowValues.class) {
        @Override
        protected String getReturning(final SQLTable t) {
            return "*";
        }

        @Override
        protected AbstractRowRSH<SQLRowValues> getRSH(final SQLTable t) {
            return SQLRowValuesListRSH.get(t);
        }
    };

    private static abstract class RowsReturned<R extends RowLike> extends ReturnedInfo<R> {
        RowsReturned(final Class<R> clazz) {
            super(clazz);
        }

        protected abstract String getReturning(SQLTable t);

        protected abstract AbstractRowRSH<R> getRSH(SQLTable t);

        @Override
        public final Result<R> execute(final String query, final SQLTable t) throws SQLException {
            // Appends the clause, so the query must end where RETURNING may follow. For example,
            // "UPDATE t SET a = 1" becomes "UPDATE t SET a = 1 RETURNING *" for ROW_VALUES. The
            // count is the number of returned rows.
            return createResult(t.getDBSystemRoot().getDataSource().execute(query + " RETURNING " + this.getReturning(t), this.getRSH(t)));
        }
    }

    /**
     * What an INSERT returns.
     * 
     * @param t the table.
     * @param fetchRow <code>true</code> for all the fields of the rows, else only their keys.
     * @return the returned info.
     */
    public static ReturnedInfo<?> getInsertReturnedInfo(final SQLTable t, final boolean fetchRow) {
        return fetchRow ? ROW_VALUES : REFS;
    }

    private final Class<R> rowLikeClass;

    /**
     * Private, so the only kinds are the constants here and RowsReturned.
     */
    private ReturnedInfo(final Class<R> rowLikeClass) {
        this.rowLikeClass = rowLikeClass;
    }

    /**
     * @return the class of returned rows, <code>null</code> if none are returned.
     */
    public final Class<R> getRowLikeClass() {
        return this.rowLikeClass;
    }

    @SuppressWarnings("unchecked")
    public final <T extends RowLike> Optional<ReturnedInfo<T>> cast(final Class<T> clazz) {
        // Compares classes exactly, so a subclass of clazz doesn't match.
        return clazz.equals(this.rowLikeClass) ? Optional.of((ReturnedInfo<T>) this) : Optional.empty();
    }

    /**
     * This, of rows of a required class.
     * 
     * @param <T> the class of rows.
     * @param clazz the class of rows.
     * @return this.
     * @throws IllegalStateException if this returns other rows.
     */
    public final <T extends RowLike> ReturnedInfo<T> castRequired(final Class<T> clazz) {
        return this.cast(clazz).orElseThrow(() -> new IllegalStateException(this.rowLikeClass + " isn't " + clazz));
    }

    /**
     * Executes a query changing rows.
     * 
     * @param query the INSERT or UPDATE.
     * @param t the changed table.
     * @return the result.
     * @throws SQLException if the query fails.
     */
    public abstract Result<R> execute(String query, SQLTable t) throws SQLException;
}
