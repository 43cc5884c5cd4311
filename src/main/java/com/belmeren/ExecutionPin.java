package com.belmeren;

/**
 * Pin carrying the execution flow: the node linked to an execution output runs after its owner.
 */
public class ExecutionPin extends Pin {

    /**
     * Carries no value; export writes null in its slot.
     */
    public ExecutionPin(Node node, String name, PinMode mode) {
        super(node, name, mode);
    }
}
