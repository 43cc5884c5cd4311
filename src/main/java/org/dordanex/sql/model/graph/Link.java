package org.dordanex.sql.model.graph;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLTable;

/**
 * A foreign key: a field pointing to the primary key of a table, maybe in another schema.
 */
public final class Link {

    /**
     * What a foreign key does when its target row changes.
     */
    public static enum Rule {
        /**
         * asString gives the SQL spelling, which has a space in SET NULL and SET DEFAULT, unlike
         * the constant names.
         */
        NO_ACTION("NO ACTION"), RESTRICT("RESTRICT"), CASCADE("CASCADE"), SET_NULL("SET NULL"), SET_DEFAULT("SET DEFAULT");

        private final String sql;

        private Rule(final String sql) {
            this.sql = sql;
        }

        public final String asString() {
            return this.sql;
        }
    }

    private final SQLField label;
    /**
     * The target is kept as a root name and a table name, and is resolved only when asked for.
     */
    private final String targetRoot;
    private final String targetTable;

    public Link(final SQLField label, final String targetRoot, final String targetTable) {
        this.label = label;
        this.targetRoot = targetRoot;
        this.targetTable = targetTable;
    }

    /**
     * The field holding the foreign key.
     * 
     * @return the field, e.g. ARTICLE.ID_UNITE_VENTE.
     */
    public final SQLField getLabel() {
        return this.label;
    }

    public final SQLTable getSource() {
        return this.label.getTable();
    }

    /**
     * The table pointed to, its schema loaded if needed.
     * 
     * @return the table, e.g. UNITE_VENTE.
     */
    public final SQLTable getTarget() {
        // Resolved through the label's system root on every call, so no table instance is cached
        // here.
        final DBRoot root = this.label.getDBSystemRoot().getRoot(this.targetRoot);
        return root.getTable(this.targetTable);
    }

    final boolean targets(final SQLTable t) {
        // Only the root name and the table name are compared, not table instances.
        return t.getDBRoot().getName().equals(this.targetRoot) && t.getName().equals(this.targetTable);
    }

    @Override
    public String toString() {
        return this.label + " -> " + this.targetRoot + "." + this.targetTable;
    }
}
