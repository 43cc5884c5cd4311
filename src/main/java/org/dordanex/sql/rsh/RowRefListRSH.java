/*
 * Makes one RowRef of the handler's table per row of a result set, from the key value alone;
 * instances come only from get.
 */
package org.dordanex.sql.rsh;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.dordanex.sql.model.RowRef;
import org.dordanex.sql.model.SQLTable;

/**
 * Reads the primary keys of rows.
 */
public final class RowRefListRSH extends AbstractRowRSH<RowRef> {

    public static RowRefListRSH get(final SQLTable t) {
        return new RowRefListRSH(t);
    }

    private RowRefListRSH(final SQLTable t) {
        super(t);
    }

    @Override
    public List<RowRef> handle(final ResultSet rs) throws SQLException {
        // The key is read by its column label, so the select must return it; a value that isn't a
        // Number fails the cast.
        final String key = this.getTable().getKey().getName();
        final List<RowRef> res = new ArrayList<RowRef>();
        while (rs.next())
            res.add(new RowRef(this.getTable(), (Number) rs.getObject(key)));
        return res;
    }
}
