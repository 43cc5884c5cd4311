package org.dordanex.sql.ui.dmc;

import org.dordanex.sql.element.script.UpdateScript;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.utils.Tuple2;

/**
 * Access to the store of a context.
 */
public interface GraphStore {

    /**
     * Find the row in the database that is stored by <code>row</code>.
     * 
     * @param row a row of the graph.
     * @return the SQLRow in the database stored by <code>row</code>.
     */
    public SQLRow getStoredRow(SQLRowValues row);

    /**
     * Find the type and values of the row that will be stored by <code>row</code>.
     * 
     * @param row a row of the graph.
     * @return a type and values.
     */
    public Tuple2<UpdateScript.RowModifType, SQLRowValues> getStoredValues(SQLRowValues row);

    /**
     * Set the graph of rows to be stored in the database.
     * 
     * @param graph the graph to store.
     */
    public void setGraphToStore(SQLRowValues graph);

    /**
     * The graph of rows to be stored in the database.
     * 
     * @return the graph to store.
     * @see #setGraphToStore(SQLRowValues)
     */
    public SQLRowValues getGraphToStore();

    /**
     * The graph used by the update script.
     * 
     * @return the script graph.
     */
    public SQLRowValues getScriptGraph();

}
