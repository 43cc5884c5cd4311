package org.dordanex.sql.model.graph;

import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLTable;

/**
 * A foreign key walked in one direction: to the foreign table, or back to the referent table.
 */
public final class Step implements IStep {

    private final Link link;
    /**
     * true walks the link from its source to its target; false walks it back from the target to
     * the source.
     */
    private final boolean foreign;

    /**
     * Creates a step.
     * 
     * @param link the foreign key.
     * @param foreign <code>true</code> to go from the source of the link to its target.
     */
    public Step(final Link link, final boolean foreign) {
        this.link = link;
        this.foreign = foreign;
    }

    @Override
    public final SQLTable getFrom() {
        // Each call may resolve the target through Link.getTarget, which looks it up by name.
        return this.foreign ? this.link.getSource() : this.link.getTarget();
    }

    @Override
    public final SQLTable getTo() {
        return this.foreign ? this.link.getTarget() : this.link.getSource();
    }

    @Override
    public final Step reverse() {
        return new Step(this.link, !this.foreign);
    }

    public final boolean isForeign() {
        return this.foreign;
    }

    public final Link getSingleLink() {
        return this.link;
    }

    public final SQLField getSingleField() {
        return this.link.getLabel();
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof Step))
            return false;
        final Step o = (Step) obj;
        // Links are compared by identity, so two steps are equal only when they share the same
        // Link instance and the same direction.
        return o.link == this.link && o.foreign == this.foreign;
    }

    @Override
    public int hashCode() {
        // Equal steps share the same link and direction, so their hashes match. The two directions
        // of one link differ by 1.
        return this.link.hashCode() + (this.foreign ? 1 : 0);
    }

    @Override
    public String toString() {
        return (this.foreign ? "" : "reverse ") + this.link;
    }
}
