package org.dordanex.utils.checks;

import java.util.EventListener;

/**
 * Notified when an {@link EmptyObj} becomes empty or stops being so.
 */
public interface EmptyListener extends EventListener {

    /**
     * newValue is true when src has just become empty.
     */
    void emptyChange(EmptyObj src, boolean newValue);
}
