package org.dordanex.sql.model.graph;

import org.dordanex.sql.model.SQLTable;

/**
 * A step between two tables.
 */
public interface IStep {

    /**
     * reverse swaps these two ends, so reversing twice gives back the same ends.
     */
    SQLTable getFrom();

    SQLTable getTo();

    /**
     * The same step, walked the other way.
     * 
     * @return a step from {@link #getTo()} to {@link #getFrom()}.
     */
    IStep reverse();
}
