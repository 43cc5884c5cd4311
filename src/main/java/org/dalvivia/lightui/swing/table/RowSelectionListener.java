/*
 * Callback given the LightTable whose row selection changed.
 */
package org.dalvivia.lightui.swing.table;

public interface RowSelectionListener {

    void rowSelectionChanged(LightTable table);
}
