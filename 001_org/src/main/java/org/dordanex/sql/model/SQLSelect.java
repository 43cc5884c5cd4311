package org.dordanex.sql.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A SELECT of fields, from their tables.
 */
public final class SQLSelect {

    private final List<SQLField> select = new ArrayList<SQLField>();
    private Where where = null;

    public SQLSelect() {
    }

    public final SQLSelect addSelect(final SQLField f) {
        this.select.add(f);
        return this;
    }

    public final List<SQLField> getSelectFields() {
        return this.select;
    }

    public final SQLSelect setWhere(final Where w) {
        this.where = w;
        return this;
    }

    public final Where getWhere() {
        return this.where;
    }

    /**
     * The SQL of this select.
     * 
     * @return the request, with <code>?</code> for each value of {@link #getParameters()}.
     */
    public final String asString() {
        if (this.select.isEmpty())
            throw new IllegalStateException("Nothing selected");
        final StringBuilder sb = new StringBuilder("SELECT ");
        final Set<SQLTable> from = new LinkedHashSet<SQLTable>();
        for (int i = 0; i < this.select.size(); i++) {
            final SQLField f = this.select.get(i);
            if (i > 0)
                sb.append(", ");
            sb.append(f.getSQL());
            from.add(f.getTable());
        }
        sb.append(" FROM ");
        boolean first = true;
        for (final SQLTable t : from) {
            if (!first)
                sb.append(", ");
            sb.append(t.getSQL());
            first = false;
        }
        if (this.where != null)
            sb.append(" WHERE ").append(this.where.getClause());
        return sb.toString();
    }

    public final List<Object> getParameters() {
        return this.where == null ? new ArrayList<Object>() : this.where.getParameters();
    }

    @Override
    public String toString() {
        return this.asString() + " " + this.getParameters();
    }
}
