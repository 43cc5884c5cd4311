package com.belmeren;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of an event graph, with its input and output pins. While a node runs it is active; the
 * graph tells its {@link EventGraphListener}s when a node is activated or deactivated.
 */
public abstract class Node {

    /**
     * Pin order matters: the graph JSON and the editor's layout refer to pins by their index in
     * these lists. Getters return the lists themselves.
     */
    protected List<Pin> inputs = new ArrayList<>();
    protected List<Pin> outputs = new ArrayList<>();

    private String name;
    private EventGraph graph;

    public Node() {
    }

    public Node(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Pin> getInputs() {
        return this.inputs;
    }

    public List<Pin> getOutputs() {
        return this.outputs;
    }

    public EventGraph getGraph() {
        return this.graph;
    }

    void setGraph(EventGraph graph) {
        this.graph = graph;
    }

    /**
     * A node without a graph notifies no one.
     */
    public void setActive(boolean active) {
        if (this.graph != null) {
            this.graph.fireActiveChanged(this, active);
        }
    }

    /**
     * @return the value given by the data pin at <code>index</code> in the inputs.
     */
    public Object getInputValue(int index) {
        // The cast throws if the pin at index is an execution pin.
        return ((DataPin) this.inputs.get(index)).getValue();
    }

    /**
     * Runs the node; throwing {@link EventGraph.BlockedException} while active blocks its graph.
     *
     * @return whether the node succeeded.
     */
    public abstract boolean execute();

    /**
     * @return whether the pins the node needs are connected.
     */
    public abstract boolean canBeExecuted();
}
