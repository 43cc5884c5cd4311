/*
 * Stores a path of foreign-key steps as parallel lists, step i joining table i to table i+1.
 * Appending goes through DBPathBuilder, sub-paths slice both lists, and reversing flips both the
 * order and the direction of each step.
 */
package org.dordanex.sql.model.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dordanex.sql.model.SQLTable;

/**
 * An immutable path of foreign keys.
 */
public final class FKPath extends IPath<FKPath> {

    private final List<Step> steps;

    /**
     * An empty path.
     * 
     * @param start the only table.
     */
    public FKPath(final SQLTable start) {
        this(Collections.singletonList(start), Collections.<Step> emptyList());
    }

    public FKPath(final List<SQLTable> tables, final List<Step> steps) {
        super(tables);
        // A path of n steps joins n+1 tables, e.g. two steps join three tables.
        if (tables.size() != steps.size() + 1)
            throw new IllegalArgumentException("Size mismatch : " + tables + " " + steps);
        this.steps = steps;
    }

    @Override
    public final List<Step> getSteps() {
        return this.steps;
    }

    @Override
    public final Step getStep(final int i) {
        return this.steps.get(i);
    }

    @Override
    public final FKPath append(final FKPath path) {
        return (FKPath) new DBPathBuilder(this).append(path).buildIPath();
    }

    @Override
    protected final FKPath _subPath(final int fromIndex, final int toIndex) {
        // Steps fromIndex to toIndex-1 span tables fromIndex to toIndex, hence toIndex + 1; both
        // sublists are views of this path's lists.
        return new FKPath(this.getTables().subList(fromIndex, toIndex + 1), this.steps.subList(fromIndex, toIndex));
    }

    @Override
    public final FKPath reverse() {
        final List<SQLTable> tables = new ArrayList<SQLTable>(this.getTables());
        Collections.reverse(tables);
        final List<Step> steps = new ArrayList<Step>(this.steps.size());
        for (int i = this.steps.size() - 1; i >= 0; i--) {
            // Each step is flipped so it runs from its table in the reversed order to the next
            // one.
            steps.add(this.steps.get(i).reverse());
        }
        return new FKPath(Collections.unmodifiableList(tables), Collections.unmodifiableList(steps));
    }
}
