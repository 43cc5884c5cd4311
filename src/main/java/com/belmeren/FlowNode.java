package com.belmeren;

import java.util.ArrayList;

public class FlowNode extends Node {

    private FlowExecutor executor;

    public FlowNode() {
    }

    public FlowNode(String name) {
        super(name);

        /*
         * A flow node starts small and has a single execution input
         * and output and no data pins.
         */
        inputs = new ArrayList<>(1);
        inputs.add(new ExecutionPin(this, "", Pin.PinMode.INPUT));

        outputs = new ArrayList<>(1);
        outputs.add(new ExecutionPin(this, "", Pin.PinMode.OUTPUT));
    }

    /*
     * For a flow node, the single execution pin sits at index 0,
     * so data pins start at index 1.
     */

    public DataPin getInputDataPin(int index) {
        // Offset by one skips the execution pin, so data index 0 maps to list index 1.
        return (DataPin) inputs.get(index + 1);
    }

    public DataPin getOutputDataPin(int index) {
        return (DataPin) outputs.get(index + 1);
    }

    public void setExecutor(FlowExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean execute() {
        // The node stays active only while its own body runs, not while downstream nodes execute.
        setActive(true);

        boolean succeed;

        // A set executor replaces the node's own run method.
        if (this.executor != null) {
            succeed = executor.run();
        } else {
            succeed = run();
        }

        setActive(false);

        /*
         * After the flow node is executed, it passes the event to
         * the next node connected with its single execution pin.
         */
        ExecutionPin pin = (ExecutionPin) outputs.get(0);
        // The next node runs even when this one reports failure; the result only goes back to the
        // caller.
        if (pin.isConnected()) {
            pin.getConnectedPin()
                    .getNode()
                    .execute();
        }

        return succeed;
    }

    /**
     * Default body does nothing and succeeds; subclasses override it.
     */
    public boolean run() {
        return true;
    }

    /*
     * For a flow node, there is always a single input execution pin.
     */
    @Override
    public boolean canBeExecuted() {
        return true;
    }
}
