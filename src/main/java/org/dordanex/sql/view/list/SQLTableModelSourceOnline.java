package org.dordanex.sql.view.list;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLSelectHandlerBuilder;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.utils.cc.ITransformer;

/**
 * The rows of a list, read from the database : fields of a table, selected by the request
 * {@link #getReq()}.
 */
public class SQLTableModelSourceOnline {

    private final List<SQLField> fields;
    private final Request req = new Request();

    /**
     * @param fields the fields shown, of one table.
     */
    public SQLTableModelSourceOnline(final List<SQLField> fields) {
        this.fields = fields;
    }

    public final Request getReq() {
        return this.req;
    }

    final List<SQLField> getFields() {
        return this.fields;
    }

    /**
     * Reads the rows : their ID and fields, ordered by ID, the archived ones left out, then
     * changed by the request.
     * 
     * @return the rows.
     */
    final List<SQLRow> fetchRows() {
        // The table is the one of the first field, so the fields must not be empty and must all
        // belong to it.
        final SQLTable t = this.fields.get(0).getTable();
        // The key is selected even when it is not among the fields, and it orders the rows so that
        // each load gives the same order.
        SQLSelect sel = new SQLSelect().addSelect(t.getKey()).addAllSelect(this.fields).addFieldOrder(t.getKey()).setArchivedPolicy(SQLSelect.ArchiveMode.UNARCHIVED);
        // Changes run in the order they were first put; replacing one by name keeps its place.
        for (final ITransformer<SQLSelect, SQLSelect> transf : this.req.selectTransfs.values())
            sel = transf.transformChecked(sel);
        return new SQLSelectHandlerBuilder(sel).execute();
    }

    /**
     * The request of a list : changes of its select.
     */
    public static final class Request {

        private final Map<String, ITransformer<SQLSelect, SQLSelect>> selectTransfs = new LinkedHashMap<String, ITransformer<SQLSelect, SQLSelect>>();

        /**
         * Changes the select each time the list is loaded, after the changes put before.
         * 
         * @param name the name of the change, replaces the change of that name.
         * @param transf the change.
         */
        public final void putSelectTransf(final String name, final ITransformer<SQLSelect, SQLSelect> transf) {
            this.selectTransfs.put(name, transf);
        }
    }
}
