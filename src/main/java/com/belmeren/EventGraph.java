/*
 * Holds nodes whose pins are linked both ways, string parameters, and a run state made of the
 * blocked flag, the ended flag and the node that blocked. start picks the first node with an
 * unreached execution pin and runs it inside run. run turns a BlockedException into the blocked
 * state and remembers the node active at that moment, so resume can execute that node again. Nodes
 * report their activity through fireActiveChanged, which keeps activeNode and tells the listeners.
 * The graph and its state round-trip through JSON, where nodes, pins and the blocked node are
 * named by their index in the lists, so those orders must stay the same between export and import.
 */
package com.belmeren;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;

/**
 * Graph of nodes linked by their pins, with a uuid, string parameters and its run state.<br />
 * {@link #start()} executes the entry node, the first node whose execution input is not
 * connected, which runs the nodes after it. A node blocks the graph by throwing
 * {@link BlockedException} while it is active; {@link #resume()} executes that node again.
 */
public class EventGraph {

    /**
     * Thrown by a running node (or its {@link FlowExecutor}) to block the graph.
     */
    public static class BlockedException extends RuntimeException {
        /**
         * Unchecked, so it can pass out of any node's execute, and out of the calls that execute
         * makes, up to run without being declared.
         */
        public BlockedException() {
            super("graph blocked");
        }
    }

    /**
     * Random until initFromJSON replaces it with the stored one.
     */
    private String uuid = UUID.randomUUID().toString();
    /**
     * Insertion order is kept, so export writes the parameters in the order they were set or read.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();
    /**
     * A node's position here is its identity in the JSON: connections and the blocked node are
     * stored as indexes into this list.
     */
    private final List<Node> nodes = new ArrayList<>();
    private final List<EventGraphListener> listeners = new ArrayList<>();

    private boolean blocked;
    private boolean ended;
    /**
     * Last node activated and not yet deactivated; run reads it to know which node blocked.
     */
    private Node activeNode;
    private Node blockedNode;

    public String getUUID() {
        return this.uuid;
    }

    public String getParameter(String name) {
        return this.parameters.get(name);
    }

    public void setParameter(String name, String value) {
        this.parameters.put(name, value);
    }

    public void addNode(Node node) {
        // Lets the node's setActive reach fireActiveChanged of this graph.
        node.setGraph(this);
        this.nodes.add(node);
    }

    /**
     * Removes a node with its connections.
     */
    public void removeNode(Node node) {
        // Links are dropped on both sides before removal, so no pin left in the graph still points
        // at the removed node.
        for (Pin pin : node.getInputs()) {
            disconnect(pin);
        }
        for (Pin pin : node.getOutputs()) {
            disconnect(pin);
        }
        this.nodes.remove(node);
        // A detached node no longer reports its activity here.
        node.setGraph(null);
    }

    public List<Node> getNodes() {
        return Collections.unmodifiableList(this.nodes);
    }

    /**
     * Links an output pin to an input pin of the same kind (execution or data).
     */
    public void connect(Pin output, Pin input) {
        // The order of the arguments matters: connect(input, output) throws even when the pins
        // would match the other way round.
        if (output.getMode() != Pin.PinMode.OUTPUT || input.getMode() != Pin.PinMode.INPUT) {
            throw new IllegalArgumentException("a connection goes from an output pin to an input pin");
        }
        if ((output instanceof ExecutionPin) != (input instanceof ExecutionPin)) {
            throw new IllegalArgumentException("execution and data pins cannot be connected together");
        }
        // Each side records the other; a second link to the same input is accepted, and a DataPin
        // input reads only its first link.
        output.addConnection(input);
        input.addConnection(output);
    }

    /**
     * Removes the links of a pin.
     */
    public void disconnect(Pin pin) {
        // Iterates a copy because removeConnection changes the live list behind getConnectedPins;
        // each pass removes one occurrence on each side, so a link made twice is removed twice.
        for (Pin other : new ArrayList<>(pin.getConnectedPins())) {
            other.removeConnection(pin);
            pin.removeConnection(other);
        }
    }

    public void addListener(EventGraphListener l) {
        this.listeners.add(l);
    }

    void fireActiveChanged(Node node, boolean active) {
        // Deactivating a node other than the active one leaves activeNode as it is.
        if (active) {
            this.activeNode = node;
        } else if (this.activeNode == node) {
            this.activeNode = null;
        }
        // The copy lets a listener add listeners while being notified.
        for (EventGraphListener l : new ArrayList<>(this.listeners)) {
            if (active) {
                l.nodeActivated(node);
            } else {
                l.nodeDeactivated(node);
            }
        }
    }

    public boolean isBlocked() {
        return this.blocked;
    }

    public boolean isEnded() {
        return this.ended;
    }

    /**
     * Runs the graph from its entry node until it ends or a node blocks.
     */
    public void start() {
        // Clears a previous run so a graph that ended or blocked can start over.
        this.blocked = false;
        this.ended = false;
        this.blockedNode = null;
        // With no entry node, run is given null and the graph ends at once without executing
        // anything.
        run(getEntryNode());
    }

    /**
     * Executes the blocked node again and goes on from it; does nothing if the graph is not
     * blocked.
     */
    public void resume() {
        if (!this.blocked) {
            return;
        }
        // Read before the fields are cleared; run sets them again if the node blocks once more.
        final Node node = this.blockedNode;
        this.blocked = false;
        this.blockedNode = null;
        run(node);
    }

    private void run(Node node) {
        try {
            if (node != null) {
                node.execute();
            }
            // The boolean from execute plays no part here: ended is set whenever execute returns
            // normally.
            this.ended = true;
        } catch (BlockedException e) {
            this.blocked = true;
            // This is the node active when the exception was thrown, which may be a node further
            // down the chain than the one run was given.
            this.blockedNode = this.activeNode;
        } finally {
            // Deactivates the active node however execute leaves, including on an exception other
            // than BlockedException, which then propagates with neither flag set.
            if (this.activeNode != null) {
                this.activeNode.setActive(false);
            }
        }
    }

    private Node getEntryNode() {
        // Returns the first node in list order that has any execution pin and no connected
        // execution input. Example: with A's execution output linked to B's execution input and
        // the list [B, A], B is reached, so A is returned. A node with data pins only is never
        // chosen.
        for (Node node : this.nodes) {
            boolean hasExecutionPin = false;
            boolean reached = false;
            for (Pin pin : node.getInputs()) {
                if (pin instanceof ExecutionPin) {
                    hasExecutionPin = true;
                    reached |= pin.isConnected();
                }
            }
            for (Pin pin : node.getOutputs()) {
                hasExecutionPin |= pin instanceof ExecutionPin;
            }
            if (hasExecutionPin && !reached) {
                return node;
            }
        }
        return null;
    }

    /**
     * Reads a graph written by {@link #exportGraphAndState(Engine)}; the "state" key is optional,
     * so a graph template without it reads as a graph not started.
     */
    public void initFromJSON(JSONObject obj, Engine engine) {
        // Replaces the whole content of this graph object, so references to it held elsewhere stay
        // valid.
        this.uuid = obj.getString("uuid");
        this.parameters.clear();
        final JSONObject params = obj.getJSONObject("parameters");
        for (String name : params.keySet()) {
            this.parameters.put(name, params.getString(name));
        }

        // The previous node objects are only dropped from the list; their pins are not
        // disconnected here.
        this.nodes.clear();
        final JSONArray jsonNodes = obj.getJSONArray("nodes");
        for (int i = 0; i < jsonNodes.size(); i++) {
            final JSONObject jsonNode = jsonNodes.getJSONObject(i);
            // Throws IllegalArgumentException for a type the engine does not know.
            final Node node = engine.createNode(jsonNode.getString("type"));
            if (!jsonNode.isNull("name")) {
                node.setName(jsonNode.getString("name"));
            }
            // Values are matched to pins by position, so the node's constructor must create the
            // same pins in the same order as when the graph was exported.
            readValues(node.getInputs(), jsonNode.getJSONArray("inputs"));
            readValues(node.getOutputs(), jsonNode.getJSONArray("outputs"));
            // Each node is added after its values are set, in file order, so its index matches the
            // one used by connections.
            addNode(node);
        }

        // Connections are read after all nodes exist, so a connection may point to a node later in
        // the array.
        for (Object o : obj.getJSONArray("connections")) {
            final JSONArray link = (JSONArray) o;
            final Pin output = this.nodes.get(intAt(link, 0)).getOutputs().get(intAt(link, 1));
            final Pin input = this.nodes.get(intAt(link, 2)).getInputs().get(intAt(link, 3));
            connect(output, input);
        }

        // Without a state object the graph reads as neither blocked nor ended.
        final JSONObject state = obj.optJSONObject("state");
        this.blocked = state != null && state.getBoolean("blocked");
        this.ended = state != null && state.getBoolean("ended");
        // -1 means there is no blocked node.
        final int blockedIndex = state == null ? -1 : state.getInt("blockedNode");
        this.blockedNode = blockedIndex < 0 ? null : this.nodes.get(blockedIndex);
    }

    /**
     * Writes the graph (uuid, parameters, nodes with their pin values, connections as
     * [output node, output pin, input node, input pin] indexes) and its run state.
     */
    public JSONObject exportGraphAndState(Engine engine) {
        final JSONObject obj = new JSONObject();
        obj.put("uuid", this.uuid);
        final JSONObject params = new JSONObject();
        for (Map.Entry<String, String> e : this.parameters.entrySet()) {
            params.put(e.getKey(), e.getValue());
        }
        obj.put("parameters", params);

        // Nodes are written in list order, so node i lands at index i of the array, matching the
        // indexes in connections.
        final JSONArray jsonNodes = new JSONArray(this.nodes.size());
        final JSONArray connections = new JSONArray();
        for (int i = 0; i < this.nodes.size(); i++) {
            final Node node = this.nodes.get(i);
            final JSONObject jsonNode = new JSONObject();
            jsonNode.put("type", engine.getTypeName(node));
            jsonNode.put("name", node.getName());
            jsonNode.put("inputs", writeValues(node.getInputs()));
            jsonNode.put("outputs", writeValues(node.getOutputs()));
            jsonNodes.add(jsonNode);

            // Walking only the outputs writes each link once, even though both of its pins record
            // it.
            final List<Pin> outputs = node.getOutputs();
            for (int j = 0; j < outputs.size(); j++) {
                for (Pin input : outputs.get(j).getConnectedPins()) {
                    final Node inputNode = input.getNode();
                    connections.add(new JSONArray(List.of(i, j, this.nodes.indexOf(inputNode),
                            inputNode.getInputs().indexOf(input))));
                }
            }
        }
        obj.put("nodes", jsonNodes);
        obj.put("connections", connections);

        final JSONObject state = new JSONObject();
        state.put("blocked", this.blocked);
        state.put("ended", this.ended);
        // indexOf(null) gives -1 when nothing blocked, which initFromJSON reads back as null.
        state.put("blockedNode", this.nodes.indexOf(this.blockedNode));
        obj.put("state", state);
        return obj;
    }

    private static JSONArray writeValues(List<Pin> pins) {
        final JSONArray values = new JSONArray(pins.size());
        for (Pin pin : pins) {
            if (pin instanceof DataPin) {
                final DataPin dataPin = (DataPin) pin;
                // Uses the own value rather than getValue, so a connected input stores what was
                // set on it and not the value of the output it follows.
                values.add(dataPin.toJSONValue(dataPin.getOwnValue()));
            } else {
                // Execution pins write null to keep the positions aligned with the pin list.
                values.add(null);
            }
        }
        return values;
    }

    private static void readValues(List<Pin> pins, JSONArray values) {
        for (int i = 0; i < values.size(); i++) {
            final Object value = values.get(i);
            // Both JSON null and Java null leave the pin's value as the constructor made it; a
            // non-null value at an execution pin's index throws ClassCastException.
            if (value != JSONObject.NULL && value != null) {
                final DataPin dataPin = (DataPin) pins.get(i);
                dataPin.setValue(dataPin.fromJSONValue(value));
            }
        }
    }

    /**
     * Accepts any Number type the JSON array holds for an index.
     */
    private static int intAt(JSONArray array, int index) {
        return ((Number) array.get(index)).intValue();
    }
}
