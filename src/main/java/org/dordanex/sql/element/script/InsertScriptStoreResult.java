/*
 * Holds one cluster store result together with the mapped target graph of an insert, and delegates
 * stored refs, rows, values and counts to that result. Any row that was actually sent is reported
 * as an insertion. A row of the target graph that was not sent reports NONE, and a row outside the
 * graph is rejected with IllegalArgumentException. The database modification type is NONE for
 * every row.
 */
package org.dordanex.sql.element.script;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.dordanex.sql.model.RowLike;
import org.dordanex.sql.model.RowRefLike;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValuesCluster;
import org.dordanex.sql.model.SQLTableEvent;

final class InsertScriptStoreResult extends ChangeScript.ScriptStoreResult {
  private final SQLRowValues target;

  InsertScriptStoreResult(final SQLRowValuesCluster.StoreResult storeRes, final SQLRowValues target) {
    // The store result must be non-null, and its stored count is passed on to the superclass.
    super(Objects.requireNonNull(storeRes, "Missing StoreResult").getStoredCount(), storeRes);
    this.target = Objects.requireNonNull(target);
  }

  @Override
  public ChangeScript.ScriptStoreMode getStoreMode() { return ChangeScript.ScriptStoreMode.INSERT; }

  @Override
  public int getStoredCount() {
    return getStoreRes() == null ? 0 : getStoreRes().getStoredCount();
  }

  @Override
  public RowRefLike getStoredRef(final SQLRowValues vals) {
    return getStoreRes().getStoredRef(vals);
  }

  @Override
  public SQLRow getStoredRow(final SQLRowValues vals) {
    return getStoreRes().getStoredRow(vals);
  }

  @Override
  public SQLRowValues getStoredValues(final SQLRowValues vals) {
    return getStoreRes().getStoredValues(vals);
  }

  @Override
  public SQLRowValuesCluster.RowStoreResult getRowResult(final SQLRowValues vals, final boolean required) {
    return getStoreRes().getRowResult(vals, required);
  }

  @Override
  public Map<SQLTableEvent.Mode, Integer> getModifTypesCount() {
    return getStoreRes().getModifTypesCount();
  }
  @Override
  public Set<SQLRowValues> getSentValues() {
    // Asks the store result which of the target graph's rows were passed, meaning the rows
    // actually sent.
    return getStoreRes() == null ? Collections.emptySet() : getStoreRes().getPassedValues(getToStoreGraph());
  }

  @Override
  public SQLRowValues getToStoreGraph() {
    return this.target;
  }
  protected final void checkTargetGraph(final SQLRowValues toStore) {
    // Checks membership in the whole graph reachable from the target, not only in the rows that
    // were sent.
    if(!getToStoreGraph().getGraph().contains(toStore))
      throw new IllegalArgumentException("Unknown instance : " + toStore);
  }

  @Override
  public UpdateScript.RowModifType getModifType(final SQLRowValues toStore) {
    // For example, a sent row gives INSERTION, an unsent row of the target graph gives NONE, and a
    // row from elsewhere throws.
    if(getSentValues().contains(toStore))
      return UpdateScript.RowModifType.INSERTION;
    checkTargetGraph(toStore);
    return UpdateScript.RowModifType.NONE;
  }
  @Override
  public UpdateScript.RowModifType getDBModifType(final RowLike r) {
    return UpdateScript.RowModifType.NONE;
  }

  @Override
  public Set<String> getSentFields(final SQLRowValues toStore) {
    final SQLRowValues sentRow = getStoreRes().getPassedToSent().apply(toStore);
    // No sent row means toStore was not sent. Null is returned only for members of the target
    // graph; other rows throw.
    if(sentRow == null) {
      checkTargetGraph(toStore);
      return null;
    }
    return sentRow.getFields();
  }

  @Override
  public Set<SQLRowValues> getStoredTargets() {
    // Every sent row is newly inserted, so the stored targets equal the sent values.
    return getSentValues();
  }
}
