package org.dordanex.utils.checks;

import java.util.EventListener;

/**
 * Notified when the validity of a {@link ValidObject} changes.
 */
public interface ValidListener extends EventListener {

    /**
     * newValue is the state after the change.
     */
    void validChange(ValidObject src, ValidState newValue);
}
