/*
 * Builds and runs the insertion of one or more row-value graphs, either for a whole element
 * directory or for a single element. The factory methods check that every row agrees on one user
 * and, when an element is given, on its table. exec wraps the graphs into storing clusters and
 * adds a pre-store hook that fills insertion values and groups every graph row by table. Within
 * one atomic call on the data source, _exec fires a before event per table, checks and locks
 * referenced rows, and stores the clusters. It then passes each result through the result mapping
 * and fires the after events.
 */
package org.dordanex.sql.element.script;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.element.SQLElementEvent;
import org.dordanex.sql.model.IndexedPKs;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValuesCluster;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.users.User;
import org.dordanex.sql.utils.SQLUtils;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ExceptionUtils;
import org.dordanex.utils.ListMap;
import org.dordanex.utils.Value;
import org.dordanex.utils.cc.ConstantFunction;
import org.dordanex.utils.cc.IExnClosure;
import org.dordanex.utils.cc.Transformer;

public final class InsertScript extends StoreDataScript {
  public static final CommitStoreResult
      insertAll(final SQLElementDirectory dir, final Collection<SQLRowValues> valsColl) throws SQLException {
    // Empty input returns an empty result at once, so exec is never reached on the script that
    // create builds for an empty collection.
    if(valsColl.isEmpty())
      return CommitStoreResult.empty();
    return create(dir, valsColl).exec();
  }

  public static InsertScript create(final SQLElementDirectory dir, final Collection<SQLRowValues> valsColl) {
    return create(dir, null, valsColl);
  }

  public static InsertScript create(final SQLElement elem, final Collection<SQLRowValues> valsColl) {
    return create(null, elem, valsColl);
  }

  /**
   * Exactly one of dir and elem is non-null, depending on the public overload. The user comes from
   * the first row that has one, and every later row that has a user must carry an equal one. For
   * example, users (none, A, A) pass, while (none, A, B) throw "User mismatch". The table check is
   * by identity and runs only when an element is given.
   */
  private static InsertScript create(final SQLElementDirectory dir, final SQLElement elem, final Collection<SQLRowValues> valsColl) {
    final int size = valsColl.size();
    if(size == 0)
      return emptyScript();
    Value<User> user = Value.getNone();
    final SQLTable table = elem == null ? null : elem.getTable();
    for(final SQLRowValues vals : valsColl) {
      final Value<User> targetUser = vals.getUser();
      if(targetUser.hasValue()) {
        if(!user.hasValue())
          user = targetUser;
        else
          ExceptionUtils.requireEquals(user.getValue(), targetUser.getValue(), "User mismatch");
      }
      if(table != null)
        ExceptionUtils.requireSame(table, vals.getTable(), "Table mismatch");
    }
    return new InsertScript(dir, elem, user, CollectionUtils.toImmutableList(valsColl));
  }

  private final List<SQLRowValues> valsList;
  /**
   * Never null. It holds the identity no-op unless replaced, and _exec applies it to every store
   * result and to its target graph.
   */
  private Function<SQLRowValues, SQLRowValues> mapping;

  public InsertScript(final SQLElement elem, final SQLRowValues g) {
    this(null, elem, g.getUser(), Collections.singletonList(g));
    // The row is checked against the element after delegation, because the this(...) call must
    // come first.
    elem.check(g);
  }

  private InsertScript(final SQLElementDirectory dir, final SQLElement elem, Value<User> user, final List<SQLRowValues> valsList) {
    super(dir, elem);
    assert !valsList.isEmpty();
    this.valsList = valsList;
    this.setUser(user);
    this.setResultMapping(null);
  }

  /**
   * Only meaningful for a script built from a single graph; otherwise getSoleOrThrow throws.
   */
  public final SQLRowValues getRowValues() { return CollectionUtils.getSoleOrThrow(this.valsList); }

  @SuppressWarnings("unchecked")
  public final void setResultMapping(UnaryOperator<SQLRowValues> mapping) {
    // Maps null to the no-op transformer, so _exec can apply the mapping without a null check.
    this.mapping = mapping == null ? Transformer.nopTransformer() : mapping;
  }

  public final Function<SQLRowValues, SQLRowValues> getResultMapping() { return this.mapping; }

  @Override
  public final int getStoreResultCount() { return this.valsList.size(); }

  @Override
  public final CommitStoreResult exec(Boolean checkValidity) throws SQLException {
    return execSubgraph(null, checkValidity);
  }

  public final CommitStoreResult execPrivateGraph(Boolean checkValidity) throws SQLException {
    // Same as exec except that the element's own graph, rather than null, is passed as the prune
    // graph.
    return execSubgraph(getElement().createGraph(), checkValidity);
  }
  public final CommitStoreResult execSubgraph(SQLRowValues pruneGraph, Boolean checkValidity) throws SQLException {
    return exec(ConstantFunction.create(new SQLRowValuesCluster.StoringClusterOptions()
                                   .setPruneGraph(pruneGraph)),
                checkValidity);
  }

  /**
   * passedFunc supplies cluster options per root row. It must not set a pre-store closure, because
   * this method installs its own and rejects any other with UnsupportedOperationException.
   */
  public final CommitStoreResult exec(final Function<? super SQLRowValues, SQLRowValuesCluster.StoringClusterOptions> passedFunc, final Boolean checkValidity)
			throws SQLException {
    resetCounts();
    final SQLElementDirectory dir = getDirectory();
    final ListMap<SQLTable, SQLRowValues> byTable = new ListMap<>();
    // This hook is the only writer of byTable, which _exec reads to build one before/after event
    // per table.
    final IExnClosure<SQLRowValuesCluster.PreStoreInfo, SQLException> preStore = (info) -> {
      final SQLRowValues prunedVals = info.getToStore();
      dir.getElement(prunedVals.getTable()).fillForInsertion(prunedVals, true);
      // after filling we can add to graph items
      for(final SQLRowValues r : prunedVals.getGraphItems()) {
        byTable.add(r.getTable(), r);
      }
    };
    final SQLRowValuesCluster.StoreOptions options = new SQLRowValuesCluster.StoreOptions(SQLElement.INSERT_ORDER_MODE)
                                    .setFireEvent(true).setUser(getResolvedUser());
    // Cluster-level validity checking is turned off, and checkValidity is handed to IndexedPKs in
    // _exec instead.
    options.setCheckValidity(false);
    options.setKnownEmptyLinks(new ElementKnownEmptyLinks(dir));
    final SQLRowValuesCluster.StoringClusterOptions storingClusterOptions = new SQLRowValuesCluster.StoringClusterOptions();
    // One options object is shared and overwritten with setAll on every call, so a returned value
    // holds only until the next apply.
    final Function<SQLRowValues, SQLRowValuesCluster.StoringClusterOptions> passedAndOurs = r -> {
      // Reset in case not all keys are set
      storingClusterOptions.setAll(passedFunc.apply(r));
      if(storingClusterOptions.getPreStore() != null)
        throw new UnsupportedOperationException("Closure not supported  : " + storingClusterOptions.getPreStore());
      storingClusterOptions.setPreStore(preStore, true);
      return storingClusterOptions;
    };
    final Function<? super SQLRowValues, SQLRowValuesCluster.StoringClusterOptions> ourFunc;
    // A constant function ignores its argument, so the merged options are built once with a null
    // row and wrapped back into a constant.
    if(passedFunc instanceof ConstantFunction)
      ourFunc = ConstantFunction.create(passedAndOurs.apply(null));
    else
      ourFunc = passedAndOurs;
    final SQLRowValuesCluster.StoringClusters clusters = SQLRowValuesCluster.StoringClusters.create(options, ourFunc, this.valsList);
    // Events, locking and storing all run inside one atomic unit on the system root's data source.
    return SQLUtils.executeAtomic(this.getSystemRoot().getDataSource(), ds -> _exec(clusters, checkValidity, byTable));
  }

  private final CommitStoreResult _exec(final SQLRowValuesCluster.StoringClusters clusters, final Boolean checkValidity, final ListMap<SQLTable, SQLRowValues> byTable)
      throws SQLException {
    final List<SQLElementEvent> insertEvents = new ArrayList<>();
    final IndexedPKs idsByTable = IndexedPKs.createIfNeeded(checkValidity);
    for(final Map.Entry<SQLTable, List<SQLRowValues>> e : byTable.entrySet()) {
      final SQLElementEvent insertEvent = SQLElementEvent.createStoreDataEvent(this, getDirectory().getElement(e.getKey()), e.getValue());
      // Every row in a table group must be new. A row that already has an ID changes the event's
      // type and aborts the insert before anything is stored.
      if(insertEvent.getModifType() != UpdateScript.RowModifType.INSERTION)
        throw new IllegalStateException("Rows have IDs : " + e.getValue());
      insertEvents.add(insertEvent);
      // All before events fire, and all referenced rows are registered, before the single
      // checkAndLock and the store.
      insertEvent.fireBefore();
      idsByTable.addReferencedRows(e.getKey(), e.getValue());
    }
    // now lock if needed
    idsByTable.checkAndLock();
    final List<SQLRowValuesCluster.StoreResult> res = clusters.store();
    final CommitStoreResultBuilder builder = new CommitStoreResultBuilder(ScriptStoreMode.INSERT, res.size(), clusters.getTotalSize());
    // Results are paired with valsList by position, one per passed graph; the assertion after the
    // loop checks that no graph is left over.
    final Iterator<SQLRowValues> iter = this.valsList.iterator();
    final List<SQLRowValues> mappedTargets = new ArrayList<>(this.valsList.size());
    // Keyed by identity so that equal but distinct row values stay apart; the assertion below
    // checks that each sent row belongs to only one result.
    final Map<SQLRowValues, SQLRowValuesCluster.StoreResult> storeResultsByStoredVals = new IdentityHashMap<>(clusters.getTotalSize());
    for(final SQLRowValuesCluster.StoreResult storeResPlain : res) {
      final SQLRowValuesCluster.StoreResult storeRes = storeResPlain.map(this.mapping);
      final SQLRowValues target = this.mapping.apply(iter.next());
      mappedTargets.add(target);
      for (SQLRowValues r : storeRes.getSentValues(target)) {
        final SQLRowValuesCluster.StoreResult prev = storeResultsByStoredVals.put(r, storeRes);
        assert prev == null;
      }
      builder.add(new InsertScriptStoreResult(storeRes, target));
    }
    assert !iter.hasNext();
    assert clusters.getTotalSize() == builder.getIndexedResultsCount();
    final CommitStoreResult commitRes = builder.build(CollectionUtils.getSole(mappedTargets));
    for(final SQLElementEvent insertEvent : insertEvents) {
      // After events find the store result of each of their rows through this identity map, which
      // is complete only once the loop above has finished.
      insertEvent.setRowValues(storeResultsByStoredVals::get);
      insertEvent.fireAfter();
    }
    return commitRes;
  }

  @Override
  public String toString() {
    return super.toString() + " for " + getStoreResultCount() + " row(s)";
  }
}
