/*
 * Callbacks for when a graph node becomes active or inactive.
 */
package com.belmeren;

public interface EventGraphListener {
    void nodeActivated(Node node);
    void nodeDeactivated(Node node);
}
