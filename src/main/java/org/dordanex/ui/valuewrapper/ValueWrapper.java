package org.dordanex.ui.valuewrapper;

import java.beans.PropertyChangeListener;

import org.dordanex.utils.checks.ValidObject;

/**
 * A user interface component that edits one value.
 * 
 * @param <T> type of the value.
 */
public interface ValueWrapper<T> extends ValidObject {

    /**
     * Sets the empty value.
     */
    void resetValue();

    /**
     * Listeners added with addValueListener are notified of the change.
     */
    void setValue(T val);

    T getValue();

    /**
     * Listens to changes of {@link #getValue()}.
     * 
     * @param l the listener, notified with the new value.
     */
    void addValueListener(PropertyChangeListener l);

    /**
     * Removes a listener added with addValueListener.
     */
    void rmValueListener(PropertyChangeListener l);

    /**
     * The component to add to the user interface.
     * 
     * @return the component.
     */
    Object getUIComp();
}
