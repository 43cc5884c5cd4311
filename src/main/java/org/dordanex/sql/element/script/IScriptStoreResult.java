package org.dordanex.sql.element.script;

import java.util.Set;

import org.dordanex.sql.model.RowLike;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValuesCluster;

/**
 * Common interface to all {@link ChangeScript.ScriptStoreMode}.
 *
 */
public interface IScriptStoreResult extends ChangeScript.ScriptResult, SQLRowValuesCluster.StoredRows {

    /**
     * Get the graph for which this instance contains results.
     *
     * @return the graph for which this instance contains results.
     * @throws IllegalArgumentException if there's no single graph for which this instance contains results.
     */
    public SQLRowValues getToStoreGraph() throws IllegalArgumentException;

    /**
     * The user rows for which this result holds a direct result, usable as keys for the per-row
     * methods.
     */
    public Set<SQLRowValues> getStoredTargets();

    /**
     * Throws IllegalArgumentException when vals has no result here.
     */
    public UpdateScript.RowModifType getModifType(SQLRowValues vals) throws IllegalArgumentException;

    // modif type from the database POV not the user
    public UpdateScript.RowModifType getDBModifType(RowLike row);

    // fields sent by the request
    public Set<String> getSentFields(SQLRowValues toStore) throws IllegalArgumentException;

}
