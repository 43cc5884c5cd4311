package org.dordanex.sql.model.graph;

import java.util.ArrayList;
import java.util.List;

import org.dordanex.sql.model.RowJoinStep;
import org.dordanex.sql.model.RowPath;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLTable;

/**
 * A path of tables that grows step by step.
 * 
 * @param <R> the type returned by {@link #reverse()}.
 * @param <T> the type returned by the methods adding steps.
 */
public abstract class AbstractDBPath<R, T extends AbstractDBPath<R, T>> {

    protected AbstractDBPath() {
    }

    public abstract List<SQLTable> getTables();

    public abstract List<IStep> getSteps();

    public abstract T append(FKPath path);

    public abstract T append(RowPath path);

    public abstract T append(IPath<?> path);

    public abstract T add(Step step);

    public abstract T add(RowJoinStep step);

    public abstract T add(IStep step);

    public abstract T addTables(List<String> names);

    public abstract T addForeignFields(String... fieldsNames);

    public abstract R reverse();

    /**
     * The number of steps.
     * 
     * @return the number of steps, one less than the number of tables.
     */
    public final int length() {
        // A path holding only its starting table has length 0.
        return this.getTables().size() - 1;
    }

    public final SQLTable getLast() {
        final List<SQLTable> tables = this.getTables();
        // At least one table is assumed, since an empty list throws here.
        return tables.get(tables.size() - 1);
    }

    /**
     * Checks that the path can continue at a table.
     * 
     * @param t the table the next step starts from.
     * @throws IllegalArgumentException if <code>t</code> isn't the last table of this path.
     */
    public final void check(final SQLTable t) {
        // The comparison is by identity, so a copy of the last table is refused.
        if (t != this.getLast())
            throw new IllegalArgumentException(t + " is not the last table of " + this);
    }

    /**
     * Adds the step following a foreign key of the last table.
     * 
     * @param fieldName a foreign field of the last table.
     * @return the path with the new step.
     * @throws IllegalArgumentException if the field isn't a foreign key.
     */
    public T addForeignField(final String fieldName) {
        final SQLField f = this.getLast().getField(fieldName);
        // A null link means the field references no table.
        final Link l = f.getLink();
        if (l == null)
            throw new IllegalArgumentException(f + " is not a foreign key");
        // true marks a step in the direction of the foreign key, as for the foreign links in
        // addTable().
        return this.add(new Step(l, true));
    }

    /**
     * Adds the step to a table linked to the last table, by a foreign key of either.
     * 
     * @param tableName the name of the next table.
     * @return the path with the new step.
     * @throws IllegalArgumentException if there's not exactly one link between the two tables.
     */
    public T addTable(final String tableName) {
        final SQLTable last = this.getLast();
        final DatabaseGraph graph = last.getDBSystemRoot().getGraph();
        final List<Step> steps = new ArrayList<Step>();
        // Links are matched on the table name alone, so tables of the same name in different
        // schemas all count.
        for (final Link l : graph.getForeignLinks(last)) {
            if (l.getTarget().getName().equals(tableName))
                steps.add(new Step(l, true));
        }
        for (final Link l : graph.getReferentLinks(last)) {
            if (l.getSource().getName().equals(tableName))
                steps.add(new Step(l, false));
        }
        // Links are searched in both directions. Zero links throw, and so do several, e.g. two
        // foreign keys to the same table; addForeignField() picks one of those.
        if (steps.size() != 1)
            throw new IllegalArgumentException("Not exactly one link between " + last + " and " + tableName + " : " + steps);
        return this.add(steps.get(0));
    }
}
