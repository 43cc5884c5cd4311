package org.dalvivia.lightui;

/**
 * Wires two elements of a panel on the client side, eg "activationOnSelection" enables the button
 * dest when the table src has a selection.
 */
public class LightController {

    private final String type;
    private final String src;
    private final String dest;

    /**
     * @param type the kind of wiring.
     * @param src the UUID of the source element.
     * @param dest the UUID of the destination element.
     */
    public LightController(String type, String src, String dest) {
        // Stored as given. Nothing here checks that the UUIDs name elements of the panel.
        this.type = type;
        this.src = src;
        this.dest = dest;
    }

    public String getType() {
        return this.type;
    }

    public String getSrc() {
        return this.src;
    }

    public String getDest() {
        return this.dest;
    }

    @Override
    public String toString() {
        // For example, "LightController activationOnSelection : a -> b".
        return this.getClass().getSimpleName() + " " + this.type + " : " + this.src + " -> " + this.dest;
    }
}
