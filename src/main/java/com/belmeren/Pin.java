package com.belmeren;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connection point of a node. Output pins connect to input pins of the same kind; the links are
 * made by {@link EventGraph#connect(Pin, Pin)}.
 */
public abstract class Pin {

    public enum PinMode {
        INPUT, OUTPUT
    }

    private final Node node;
    private final String name;
    private final PinMode mode;
    /**
     * Links are stored on both pins; EventGraph connect and disconnect update both sides together.
     */
    private final List<Pin> connectedPins = new ArrayList<>(1);

    protected Pin(Node node, String name, PinMode mode) {
        this.node = node;
        this.name = name;
        this.mode = mode;
    }

    public Node getNode() {
        return this.node;
    }

    public String getName() {
        return this.name;
    }

    public PinMode getMode() {
        return this.mode;
    }

    public boolean isConnected() {
        return !this.connectedPins.isEmpty();
    }

    /**
     * @return the first pin linked to this one, <code>null</code> if none.
     */
    public Pin getConnectedPin() {
        // DataPin reads an input's value only through this first pin, so further links to an input
        // give it no value.
        return this.connectedPins.isEmpty() ? null : this.connectedPins.get(0);
    }

    public List<Pin> getConnectedPins() {
        return Collections.unmodifiableList(this.connectedPins);
    }

    void addConnection(Pin pin) {
        this.connectedPins.add(pin);
    }

    void removeConnection(Pin pin) {
        // Removes one occurrence of the pin.
        this.connectedPins.remove(pin);
    }
}
