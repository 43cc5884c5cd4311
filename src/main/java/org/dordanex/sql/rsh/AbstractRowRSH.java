package org.dordanex.sql.rsh;

import java.util.Collection;
import java.util.List;

import org.apache.commons.dbutils.ResultSetHandler;
import org.dordanex.sql.model.RowLike;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.Where;

/**
 * Reads rows of a table.
 * 
 * @param <R> the type of rows.
 */
public abstract class AbstractRowRSH<R extends RowLike> implements ResultSetHandler<List<R>> {

    /**
     * Selects all the fields of rows.
     * 
     * @param t the table.
     * @param refs the rows.
     * @return the select.
     */
    public static SQLSelect createSelectWherePK(final SQLTable t, final Collection<? extends RowLike> refs) {
        // Every column of t is selected, and Where.inRowLike restricts the rows to those matching
        // refs.
        return new SQLSelect().addSelectStar(t).setWhere(Where.inRowLike(t, refs));
    }

    /**
     * Executes a select.
     */
    public final class Fetcher {
        private final SQLSelect sel;

        /**
         * Fetchers are made only by createFetcher, so each one is bound to the handler that made
         * it.
         */
        private Fetcher(final SQLSelect sel) {
            this.sel = sel;
        }

        public final List<R> fetch() {
            // The enclosing handler parses the result, so the rows come back as the subclass's
            // type. The parameters are passed in the select's order to fill the placeholders of
            // asString(), and the data source is the table's system root.
            return AbstractRowRSH.this.getTable().getDBSystemRoot().getDataSource().execute(this.sel.asString(), AbstractRowRSH.this, this.sel.getParameters().toArray());
        }
    }

    private final SQLTable table;

    protected AbstractRowRSH(final SQLTable table) {
        this.table = table;
    }

    public final SQLTable getTable() {
        return this.table;
    }

    /**
     * Something to execute a select.
     * 
     * @param sel the select, of the table of this.
     * @param useCache whether a cached result may be used; requests aren't cached, so this
     *        changes nothing.
     * @return the fetcher.
     */
    public final Fetcher createFetcher(final SQLSelect sel, final boolean useCache) {
        // useCache is ignored, so every fetch runs the select again.
        return new Fetcher(sel);
    }
}
