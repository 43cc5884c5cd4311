package org.dordanex.utils.checks;

/**
 * An object whose content can be empty, e.g. a field of a form.
 */
public interface EmptyObj {

    /**
     * Changes of this result are reported through emptyChange().
     */
    boolean isEmpty();

    void addEmptyListener(EmptyListener l);

    void removeEmptyListener(EmptyListener l);
}
