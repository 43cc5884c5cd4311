package com.belmeren;

/**
 * Pin carrying a value. An output pin holds the value its node produced; an input pin gives the
 * value of the output it is connected to, or else its own value.
 */
public class DataPin extends Pin {

    private Object value;

    public DataPin(Node node, String name, PinMode mode) {
        super(node, name, mode);
    }

    public Object getValue() {
        // An input follows only its first link; connect() lets a data input link only to a data
        // output, so the cast holds for graph-made links.
        if (getMode() == PinMode.INPUT && isConnected()) {
            return ((DataPin) getConnectedPin()).getValue();
        }
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Own value of the pin, without following its connection.
     */
    Object getOwnValue() {
        return this.value;
    }

    /**
     * Form of a value stored in the graph JSON; subclasses convert values JSON cannot hold.
     */
    protected Object toJSONValue(Object v) {
        return v;
    }

    /**
     * Inverse of toJSONValue; readValues calls it only for values that are neither null nor JSON
     * null.
     */
    protected Object fromJSONValue(Object v) {
        return v;
    }
}
