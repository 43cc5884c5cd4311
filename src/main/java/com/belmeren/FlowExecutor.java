/*
 * Pluggable work step: a FlowNode with an executor set calls this run in place of its own and
 * returns its success flag.
 */
package com.belmeren;

public interface FlowExecutor {
    boolean run();
}
