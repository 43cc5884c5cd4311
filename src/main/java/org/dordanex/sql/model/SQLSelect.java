package org.dordanex.sql.model;

import java.util.Collection;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A SELECT of fields, from their tables.
 */
public final class SQLSelect {

    private final List<SQLField> select = new ArrayList<SQLField>();
    private Where where = null;
    private final boolean inline;
    private final List<String> selectItems = new ArrayList<String>();
    /**
     * Each table appears once in the FROM, in order of first use.
     */
    private final Set<SQLTable> from = new LinkedHashSet<SQLTable>();
    private final List<String> groupBy = new ArrayList<String>();
    private final List<String> order = new ArrayList<String>();
    private LockStrength lock = LockStrength.NONE;
    private ArchiveMode archivedPolicy = ArchiveMode.BOTH;

    public SQLSelect() {
        this(false);
    }

    /**
     * A new select.
     * 
     * @param inline <code>true</code> if {@link #asString()} gives the values of the where
     *        instead of parameters, so that the query can be executed without parameters.
     */
    public SQLSelect(final boolean inline) {
        this.inline = inline;
    }

    public final SQLSelect addSelect(final SQLField f) {
        // Only fields added here, or through addAllSelect, are listed by getSelectFields. The
        // other addSelect overloads and addSelectStar do not list them.
        this.select.add(f);
        return this.addSelect(f, null, null);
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
     * Which rows of the tables with an ARCHIVE field are selected, by default all of them.
     * 
     * @param policy the archived rows to select.
     * @return this.
     */
    public final SQLSelect setArchivedPolicy(final ArchiveMode policy) {
        this.archivedPolicy = policy;
        return this;
    }

    // the where with the condition of the archive policy
    private Where getFullWhere() {
        Where res = this.where;
        if (this.archivedPolicy == ArchiveMode.UNARCHIVED) {
            for (final SQLTable t : this.from) {
                if (t.contains("ARCHIVE")) {
                    final Where unarchived = new Where(t.getField("ARCHIVE"), "=", 0);
                    res = res == null ? unarchived : res.and(unarchived);
                }
            }
        }
        return res;
    }

    /**
     * The SQL of this select.
     * 
     * @return the request, with <code>?</code> for each value of {@link #getParameters()}.
     */
    public final String asString() {
        // Throws when nothing is selected, which also makes toString throw.
        if (this.selectItems.isEmpty())
            throw new IllegalStateException("Nothing selected");
        final StringBuilder sb = new StringBuilder("SELECT ");
        sb.append(String.join(", ", this.selectItems));
        sb.append(" FROM ");
        // Tables are separated by commas, so any join condition has to be in the where.
        sb.append(this.from.stream().map(SQLTable::getSQL).collect(Collectors.joining(", ")));
        final Where w = this.getFullWhere();
        if (w != null)
            sb.append(" WHERE ").append(this.inline ? w.getInlinedClause() : w.getClause());
        if (!this.groupBy.isEmpty())
            sb.append(" GROUP BY ").append(String.join(", ", this.groupBy));
        if (!this.order.isEmpty())
            sb.append(" ORDER BY ").append(String.join(", ", this.order));
        // The lock clause must come last, after ORDER BY.
        sb.append(this.lock.getSQL());
        return sb.toString();
    }

    public final List<Object> getParameters() {
        final Where w = this.getFullWhere();
        // A new list is returned when there is no where, so callers may modify it.
        return w == null ? new ArrayList<Object>() : w.getParameters();
    }

    @Override
    public String toString() {
        return this.asString() + " " + this.getParameters();
    }

    /**
     * How the selected rows are locked.
     */
    public static enum LockStrength {
        NONE(""), SHARE(" FOR SHARE"), UPDATE(" FOR UPDATE");

        private final String sql;

        private LockStrength(final String sql) {
            this.sql = sql;
        }

        /**
         * The clause to append to a select.
         * 
         * @return the clause, e.g. " FOR UPDATE".
         */
        public final String getSQL() {
            return this.sql;
        }
    }

    /**
     * Which rows of the tables with an ARCHIVE field are selected.
     */
    public static enum ArchiveMode {
        /** The rows whose ARCHIVE is 0. */
        UNARCHIVED,
        /** Archived or not. */
        BOTH
    }

    public final SQLSelect addFrom(final SQLTable t) {
        this.from.add(t);
        return this;
    }

    /**
     * Selects a field through a function.
     * 
     * @param f the field.
     * @param function the function, e.g. "max", <code>null</code> for the field itself.
     * @param alias the name of the column, <code>null</code> for none.
     * @return this.
     */
    public final SQLSelect addSelect(final SQLField f, final String function, final String alias) {
        final String expr = function == null ? f.getSQL() : function + "(" + f.getSQL() + ")";
        // Only the alias is quoted; function is inserted as given.
        this.selectItems.add(alias == null ? expr : expr + " as " + f.getSyntax().quoteIdentifier(alias));
        this.from.add(f.getTable());
        return this;
    }

    public final SQLSelect addSelect(final SQLField f, final String function) {
        return this.addSelect(f, function, null);
    }

    public final SQLSelect addAllSelect(final Collection<SQLField> fields) {
        for (final SQLField f : fields)
            this.addSelect(f);
        return this;
    }

    public final SQLSelect addSelectStar(final SQLTable t) {
        this.selectItems.add(t.getSQL() + ".*");
        this.from.add(t);
        return this;
    }

    public final SQLSelect addGroupBy(final SQLField f) {
        this.groupBy.add(f.getSQL());
        this.from.add(f.getTable());
        return this;
    }

    public final SQLSelect addFieldOrder(final SQLField f) {
        this.order.add(f.getSQL());
        this.from.add(f.getTable());
        return this;
    }

    public final SQLSelect setLockStrength(final LockStrength lock) {
        this.lock = lock;
        return this;
    }

    /**
     * @return the tables in the FROM.
     */
    public final Set<SQLTable> getTables() {
        return java.util.Collections.unmodifiableSet(this.from);
    }
}
