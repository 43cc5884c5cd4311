package org.dordanex.sql.view;

/**
 * Interface that can be used to get notified of the selected row.
 */
public interface IListener {

    /**
     * Called when the selection has changed.
     * 
     * @param index element's index in the list.
     * @param id the ID of the selected row.
     */
    public void selectionId(int index, int id);
}
