package org.dordanex.utils.checks;

/**
 * An object whose content can be valid or not, e.g. a field of a form.
 */
public interface ValidObject {

    /**
     * Changes of this state are reported through validChange().
     */
    ValidState getValidState();

    void addValidListener(ValidListener l);

    void removeValidListener(ValidListener l);
}
