package org.dordanex.sql.model;

import org.dordanex.sql.model.graph.IStep;

/**
 * A step joining two tables on equal values of two fields, without a foreign key between them.
 */
public final class RowJoinStep implements IStep {

    /**
     * Unlike a foreign key step, any pair of fields may be joined. Both tables are taken from the
     * fields.
     */
    private final SQLField from;
    private final SQLField to;

    /**
     * Creates a step.
     * 
     * @param from the field of the starting table.
     * @param to the field of the arrival table that must equal <code>from</code>.
     */
    public RowJoinStep(final SQLField from, final SQLField to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public final SQLTable getFrom() {
        return this.from.getTable();
    }

    @Override
    public final SQLTable getTo() {
        return this.to.getTable();
    }

    @Override
    public final RowJoinStep reverse() {
        // Swaps the fields, so reversing twice gives the same two fields in the original order.
        return new RowJoinStep(this.to, this.from);
    }

    @Override
    public String toString() {
        return this.from + " = " + this.to;
    }
}
