package org.dordanex.sql.model.graph;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dordanex.sql.model.SQLTable;

/**
 * An immutable path of tables, joined by steps : {@link FKPath} when all steps are foreign keys,
 * {@link org.dordanex.sql.model.RowPath} otherwise.
 * 
 * @param <T> the type of this path.
 */
public abstract class IPath<T extends IPath<T>> {

    /**
     * Never empty in use: getFirst and getLast read index 0 and the last index.
     */
    private final List<SQLTable> tables;

    protected IPath(final List<SQLTable> tables) {
        this.tables = tables;
    }

    protected IPath(final IStep step) {
        // A single step gives a path of two tables, its start and its end.
        this(Collections.unmodifiableList(Arrays.asList(step.getFrom(), step.getTo())));
    }

    public final List<SQLTable> getTables() {
        return this.tables;
    }

    /**
     * The number of steps.
     * 
     * @return the number of steps, one less than the number of tables.
     */
    public final int length() {
        // For example, 3 tables give a length of 2, and a path of one table has a length of 0.
        return this.tables.size() - 1;
    }

    public final SQLTable getFirst() {
        return this.tables.get(0);
    }

    public final SQLTable getLast() {
        return this.tables.get(this.tables.size() - 1);
    }

    /**
     * Checks that a path can continue at a table.
     * 
     * @param t the table the next step starts from.
     * @throws IllegalArgumentException if <code>t</code> isn't the last table of this path.
     */
    public final void check(final SQLTable t) {
        // Tables are compared by identity.
        if (t != this.getLast())
            throw new IllegalArgumentException(t + " is not the last table of " + this);
    }

    public abstract List<? extends IStep> getSteps();

    public IStep getStep(final int i) {
        return this.getSteps().get(i);
    }

    /**
     * This path followed by <code>path</code>.
     * 
     * @param path a path starting at the last table of this.
     * @return the concatenation.
     */
    public abstract IPath<?> append(FKPath path);

    /**
     * The end of this path.
     * 
     * @param fromIndex the index of the first step to keep.
     * @return the steps from <code>fromIndex</code>.
     */
    public final IPath<?> subPath(final int fromIndex) {
        // fromIndex may equal length(), which gives an empty path at the last table.
        if (fromIndex < 0 || fromIndex > this.length())
            throw new IndexOutOfBoundsException(fromIndex + " not in [0, " + this.length() + "]");
        // _subPath needs toIndex greater than fromIndex, so the empty case is built here, always
        // as an FKPath whatever the type of this path.
        if (fromIndex == this.length())
            return new FKPath(this.getLast());
        return this._subPath(fromIndex, this.length());
    }

    /**
     * The steps between two indexes.
     * 
     * @param fromIndex the first step, inclusive.
     * @param toIndex the last step, exclusive, greater than <code>fromIndex</code>.
     * @return the sub-path.
     */
    protected abstract IPath<?> _subPath(int fromIndex, int toIndex);

    public abstract T reverse();

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + this.tables + " " + this.getSteps();
    }
}
