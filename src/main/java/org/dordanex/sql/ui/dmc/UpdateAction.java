package org.dordanex.sql.ui.dmc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JOptionPane;

import net.jcip.annotations.GuardedBy;

import org.dordanex.sql.TM;
import org.dordanex.sql.element.AbortException;
import org.dordanex.sql.element.Grafts;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.element.script.GraphsToUpdate;
import org.dordanex.sql.element.script.TreesOfSQLRows;
import org.dordanex.sql.element.script.UpdateScript;
import org.dordanex.sql.model.RowRef;
import org.dordanex.sql.model.RowRefLike;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLRowAccessor;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValuesCluster;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLTableEvent;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.Tuple2;
import org.dordanex.utils.cc.IExnClosure;

/**
 * A user action to store data.
 */
public final class UpdateAction extends AbstractGraphStoreAction<UpdateAction> {

    /**
     * Create an update action for the passed rows. All passed rows must have the same element.
     * 
     * @param elem the element of the passed rows.
     * @param rows the rows to update, cannot contain existing and non-existing rows.
     * @return the corresponding action, ready to be run (unless there's just one row).
     */
    public static final UpdateAction createSiblings(SQLElement elem, Collection<SQLRow> rows) {
        // A LinkedHashSet keeps the input order and drops repeated IDs before the contexts are
        // built.
        return createSiblingsFromIDs(elem, SQLRowAccessor.getIDs(rows, elem.getTable(), new LinkedHashSet<Number>()));
    }

    /**
     * Create an update action for the passed rows, each will be modified to have no change.
     * 
     * @param elem the element.
     * @param ids the IDs to update, cannot contain existing and non-existing rows.
     * @return the corresponding action, ready to be run (unless there's just one row).
     */
    public static final UpdateAction createSiblingsFromIDs(final SQLElement elem, final Set<Number> ids) {
        final List<DataModificationContext> contexts = new ArrayList<DataModificationContext>();
        for (final Number id : ids) {
            final DataModificationContext ctxt = elem.createContext();
            ctxt.getUserValues().setID(Objects.requireNonNull(id, "Null ID"));
            contexts.add(ctxt);
        }
        // Duplicate checking is skipped because the IDs already come from a Set.
        return createSiblings(contexts, false);
    }

    /**
     * Create an update action for the passed contexts. All contexts must have the same element.
     * 
     * @param contexts contexts to modify.
     * @return the corresponding action, ready to be run (unless there is just one context).
     */
    public static final UpdateAction createSiblings(Collection<DataModificationContext> contexts) {
        return createSiblings(contexts, true);
    }

    /**
     * A single context gives a standalone action with no common parent. Otherwise every context
     * becomes a SIBLING under one COMMON action, which is built from the first context and
     * returned. An empty collection returns null.
     */
    private static final UpdateAction createSiblings(Collection<DataModificationContext> majors, final boolean checkDuplicates) {
        if (majors.size() == 1) {
            return new UpdateAction(majors.iterator().next());
        } else {
            UpdateAction common = null;
            final Set<Number> rows = checkDuplicates ? new HashSet<Number>() : null;
            for (final DataModificationContext major : majors) {
                // Two contexts with the same ID number would both target one row, so the second
                // one is rejected.
                if (checkDuplicates && !rows.add(major.getUserValues().getIDNumber())) {
                    throw new IllegalArgumentException("Duplicate context : " + major);
                }
                final UpdateAction action = new UpdateAction(major, SiblingType.SIBLING, null);
                if (common == null) {
                    common = new UpdateAction(major.createCommonContext(), SiblingType.COMMON, null);
                } else {
                    // Elements are compared by identity: every sibling must share exactly the
                    // common action's element.
                    if (major.getElement() != common.getElement())
                        throw new IllegalArgumentException("Not same element, expected : " + common.getElement() + ", but got " + major.getElement());
                }
                common.addSibling(action);
            }
            return common;
        }
    }

    private static final IExnClosure<UpdateAction, RuntimeException> EDT_USER_CLOSURE = new IExnClosure<UpdateAction, RuntimeException>() {
        @Override
        public void executeChecked(final UpdateAction input) {
            // The confirmation is only queued when prompts are displayed and this action has a row
            // of its own, so the common action of a sibling group never asks.
            if (input.displayPrompts() && input.getSiblingType().hasRow()) {
                input.addEDTBefore(ASK_USER_CLOSURE);
            }
        }
    };
    /**
     * This asks the user on the event-dispatch thread whether the private rows that will be
     * archived may be deleted. Any answer other than YES is recorded as disagreement through
     * ArchiveAction.
     */
    private static final IExnClosure<UpdateAction, Exception> ASK_USER_CLOSURE = new IExnClosure<UpdateAction, Exception>() {
        @Override
        public void executeChecked(final UpdateAction input) throws Exception {
            // can be null if this action (or any of its ancestor) isn't executable
            if (input.getTreesToArchive() == null) {
                return;
            }
            final List<String> texts = new ArrayList<String>();
            // get relevant texts
            for (final TreesOfSQLRows trees : input.getTreesToArchive().values()) {
                final String text = trees.getElem().getArchiveText(trees);
                if (text != null)
                    texts.add(text);
            }
            // no need to ask if no texts
            if (texts.isEmpty()) {
                return;
            }
            // build question
            final String question = TM.getTM().trM("sqlElement.modify.deletePrivate", Collections.singletonMap("elementName", input.getElement().getName()));
            final String msg = CollectionUtils.join(texts, "\n\n") + question;
            final String confirmDelete = TM.getTM().trA("sqlElement.confirmDelete");
            // The dialog's parent is the context's component, and closing the window counts as a
            // refusal.
            if (JOptionPane.showConfirmDialog(input.getContext().getComp(), msg, confirmDelete, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                ArchiveAction.userDisagree(input);
            }
        }
    };

    // toplevel rows have an ID to modify
    private final RowRefLike ref;
    private final boolean toplevel;
    // the graph to fetch in DB
    @GuardedBy("this")
    private SQLRowValues toFetch;
    // the graphs to graft to the children
    private final Grafts toGraft;
    // the data from the db
    @GuardedBy("this")
    private SQLRowValues inDB;
    /**
     * Null until the rows are first fetched. Afterwards it tells whether the fetch was done inside
     * the transaction, with an update lock.
     */
    @GuardedBy("this")
    private Boolean inDBLocked = null;
    // the trees to archive
    @GuardedBy("this")
    private Map<SQLElement, TreesOfSQLRows> trees;
    // the modifications
    @GuardedBy("this")
    private UpdateScript update;
    /**
     * This holds the failure to build the script outside a transaction, so getUpdate() can rethrow
     * it later instead of it being lost.
     */
    @GuardedBy("this")
    private RuntimeException updateExn;
    // insertion result
    @GuardedBy("this")
    private SQLRowValuesCluster.StoredRows storeRes;

    public UpdateAction(final DataModificationContext ctxt) {
        this(ctxt, SiblingType.STANDALONE, null);
    }

    UpdateAction(final DataModificationContext ctxt, final SiblingType type, final Map<SQLRowValues, SQLRowValues> copyMap) {
        super(ctxt, type, copyMap);
        // Only a context without a parent is top level, and only a top-level context is required
        // to already have an ID.
        this.toplevel = ctxt.getParent() == null;
        this.ref = getRefFromUserValues();

        // A negative ID is rejected. A null ID (a row still to be inserted) passes this check.
        if (getIDToModify() != null && getIDToModify().intValue() < 0)
            throw new IllegalArgumentException("invalid ID : " + getIDToModify());
        if (getRefToModify().isUndefined())
            throw new IllegalArgumentException("can't update undefined");

        // The fetch graph and the grafts start from the element's defaults and can only be
        // extended until INIT_DONE.
        this.toFetch = getElement().createGraph();
        this.toGraft = new Grafts(getElement().getTable());
        this.inDB = null;

        setGlobalPrivate();
    }

    @Override
    protected <L extends List<IExnClosure<? super Action<?>, ?>>> L customizeClosureList(L l, Boolean isBeforeChildren) {
        // do not ask twice
        if (getProgress() == Progress.STARTED && !isBeforeChildren && !getContext().getElement().getOwnedLinks().getByType(SQLElementLink.LinkType.COMPOSITION).isEmpty()) {
            l.add(createContextClosure(EDT_USER_CLOSURE));
        }
        return l;
    }

    private final RowRefLike getRefFromUserValues() {
        final DataModificationContextExec ctxt = getContext();
        final RowRefLike res;
        if (!getSiblingType().hasRow())
            // needn't even get the ID, just take the element
            res = ctxt.getElement().getTable().getNoRow();
        else if (isToplevel())
            res = ctxt.getUserValues().getRequiredRef();
        else
            res = ctxt.getUserValues().getRowRefOrNone(true);
        return res;
    }

    /**
     * The user values must still point to the row chosen at construction. The ref is final, so
     * changing the ID afterwards would desynchronise the action.
     */
    private final void checkRefFromUserValues() {
        final RowRefLike fromVals = getRefFromUserValues();
        if (!fromVals.equals(getRefToModify()))
            throw new IllegalStateException("Ref was modified from " + getRefToModify() + " to " + fromVals);
    }

    @Override
    protected UpdateAction self() {
        return this;
    }

    /**
     * The ID to be updated.
     * 
     * @return the ID of {@link #getRefToModify()}.
     * @see #getRefToModify()
     */
    public final Number getIDToModify() {
        return getRefToModify().getIDNumber();
    }

    /**
     * The ref of the row to be updated.
     * 
     * @return the ref of the row, the table's no-row ref if this action has no row.
     * @see #getIDToModify()
     */
    public final RowRefLike getRefToModify() {
        return this.ref;
    }

    public final boolean isToplevel() {
        return this.toplevel;
    }

    @Override
    protected void checkDB(final boolean inTx) throws Exception {
        checkNotDone();

        if (!isExecutable())
            return;

        // This reads the trees shown to the user before they are recomputed, so the in-transaction
        // check can compare them with the newly computed set.
        final Map<SQLElement, TreesOfSQLRows> askedTrees = getTreesToArchive();
        accessDB(inTx);
        if (!inTx) {
            // Outside a transaction the trees are only computed now, so none can have been asked
            // about before.
            assert askedTrees == null;
        } else if (!isHeadless()) {
            // ask now we're in TX : in case the user cancel, we haven't done any modification, unlike InsertAction where
            // we must delete the main row.
            for (final TreesOfSQLRows t : getTreesToArchive().values()) {
                // no need to warn if there's already a set of rows to be archived
                ArchiveAction.checkUserHasAgreed(t, askedTrees == null ? null : askedTrees.get(t.getElem()));
            }
        }
    }

    public final synchronized void addToGraphToFetch(SQLRowValues toFetch) {
        checkBefore(Progress.INIT_DONE, "too late to change graph to fetch");
        this.toFetch.merge(toFetch);
    }

    private final synchronized SQLRowValues getGraphToFetch() {
        // Freezing here locks the graph once it is first used for a fetch, so later merges cannot
        // change what was already fetched.
        this.toFetch.freeze();
        return this.toFetch;
    }

    public final Grafts getToGraft() {
        checkBefore(Progress.INIT_DONE, "too late to change graph to fetch");
        return this.toGraft;
    }

    private final Grafts getFrozenToGraft() {
        this.toGraft.freeze();
        return this.toGraft;
    }

    @Override
    protected boolean isScriptLimitedToElementGraph() {
        return true;
    }

    @Override
    protected boolean resolveLimitToElementGraph() {
        // there might be missing IDs
        return true;
    }

    private final void getGraphs(final Map<SQLRowValues, SQLRowValues> toStore) {
        // The map is keyed by identity, and the same user values must not be registered twice
        // across this action and its siblings.
        final SQLRowValues prevToStore = toStore.put(getContext().getUserValues(), getScriptGraph());
        assert prevToStore == null : "Duplicate user values";
    }

    private static SQLSelect.LockStrength getLock(boolean forUpdate) {
        return forUpdate ? SQLSelect.LockStrength.UPDATE : DataModificationContext.OUTSIDE_TX_LOCK;
    }

    private final void accessDB(boolean forUpdate) throws SQLException {
        this.checkRefFromUserValues();

        // An action without a row of its own (for example a COMMON action) contributes no row and
        // only gathers those of its running siblings.
        final boolean hasPK = getRefToModify().isOne();
        final SQLSelect.LockStrength lock = getLock(forUpdate);
        UpdateScript update = null;
        RuntimeException updateExn = null;
        try {
            final List<SQLRowValues> rows = new ArrayList<SQLRowValues>();
            final Map<SQLRowValues, SQLRowValues> graphsToStore = new IdentityHashMap<SQLRowValues, SQLRowValues>();
            if (hasPK) {
                getGraphs(graphsToStore);
                rows.add(getContext().getUserValues());
            }
            for (final UpdateAction s : getRunningSiblings()) {
                s.checkRefFromUserValues();
                s.getGraphs(graphsToStore);
                rows.add(s.getContext().getUserValues());
            }
            final Map<RowRef, SQLRowValues> inDBRows;
            // Cached rows are reused if any fetch has happened, except when an update lock is
            // needed and the cached rows were fetched without one.
            if (getInDBLocked() != null && (!forUpdate || getInDBLocked())) {
                // already fetched with a sufficient lock, reuse the rows
                inDBRows = new HashMap<RowRef, SQLRowValues>();
                if (hasPK)
                    inDBRows.put(getInDB().getRequiredRef(), getInDB());
                for (final UpdateAction s : getRunningSiblings()) {
                    inDBRows.put(s.getInDB().getRequiredRef(), s.getInDB());
                }
            } else {
                // fetch
                inDBRows = RowRef.index(getElement().fetch(getGraphToFetch(), getFrozenToGraft(), rows, lock));
                setSiblingsInDB(inDBRows);
            }
            try {
                // Failures to build the script are captured rather than thrown, so that outside a
                // transaction the action and its siblings still record the error state.
                update = UpdateScript.createWithRows(getElement().getDirectory(), rows, GraphsToUpdate.fromRowMap(graphsToStore), inDBRows);
                if (update != null) {
                    // optimistically assume everything will get archived so we fetch all of those rows
                    for (final TreesOfSQLRows t : update.getTreesToArchive().values())
                        ArchiveAction.fetch(t, lock);
                }
            } catch (SQLException | RuntimeException e) {
                updateExn = new IllegalStateException("Couldn't create UpdateScript", e);
            }
        } finally {
            // The same script or error is stored on this action and every running sibling, even
            // when the fetch itself threw. Only inside a transaction is the error rethrown.
            this.setUpdate(forUpdate, update, updateExn);
            for (final UpdateAction s : getRunningSiblings()) {
                s.setUpdate(forUpdate, update, updateExn);
            }
            if (forUpdate && updateExn != null)
                throw updateExn;
        }
    }

    /**
     * Compute what this update would be if the values in the db changed.
     * 
     * @throws SQLException if an error occurred.
     */
    public final void valuesChanged() throws SQLException {
        // Before INIT_DONE the database is accessed later anyway. From TRANSACTION_STARTED on, the
        // locked data must not be replaced.
        if (getProgress().compareTo(Progress.INIT_DONE) < 0) {
            // will be checked ASAP anyway
            return;
        }
        if (getProgress().compareTo(Progress.TRANSACTION_STARTED) >= 0) {
            throw new IllegalStateException("Too late : " + getProgress());
        }
        if (!isExecutable()) {
            throw new UnsupportedOperationException("Must be executable sibling : " + getSiblingType());
        }
        this.accessDB(false);
    }

    /**
     * Set the data from the db for this row and its siblings.
     * 
     * @param inDBRows the data from the db, keys are refs, values rows containing (at least) the graph for this rows,
     *        and the graph that will be grafted.
     */
    public final void setSiblingsInDB(final Map<RowRef, SQLRowValues> inDBRows) {
        this.setInDB(inDBRows);
        for (final UpdateAction s : getRunningSiblings()) {
            s.setInDB(inDBRows);
        }
    }

    private synchronized void setInDB(Map<RowRef, SQLRowValues> inDBRows) {
        final RowRefLike refToModify = getRefToModify();
        if (refToModify.isOne()) {
            this.inDB = inDBRows.get(refToModify);
            // If the requested row is missing from the fetch result, the action aborts with the
            // archived-row reason that ShowException recognises.
            if (this.inDB == null) {
                throw new AbortException("cannot modify since row is archived");
            }
            assert inDB.isFrozen();
        } else {
            this.inDB = null;
        }
        // Data counts as locked only if it was fetched once the transaction had started.
        this.inDBLocked = (getProgress().compareTo(Progress.TRANSACTION_STARTED) >= 0);
    }

    final synchronized Boolean getInDBLocked() {
        return this.inDBLocked;
    }

    private synchronized void setUpdate(boolean inTx, UpdateScript update, RuntimeException updateExn) {
        // Inside a transaction the error is thrown directly by accessDB, so it is not kept here.
        // Either way a failure clears the script and the trees.
        this.updateExn = inTx ? null : updateExn;
        if (updateExn != null) {
            this.update = null;
            this.trees = null;
        } else {
            this.update = update;
            // No script means nothing is archived: an empty map instead of null, because null
            // means 'not computed yet'.
            this.trees = update == null ? Collections.<SQLElement, TreesOfSQLRows> emptyMap() : update.getTreesToArchive();
        }
    }

    public final synchronized SQLRowValues getInDB() {
        return this.inDB;
    }

    public final synchronized Map<SQLElement, TreesOfSQLRows> getTreesToArchive() {
        return this.trees;
    }

    public final synchronized UpdateScript getUpdate() {
        final RuntimeException exn = this.updateExn;
        if (exn != null)
            throw exn;
        return this.update;
    }

    public final synchronized UpdateScript getFinalUpdate() {
        checkAtLeast(Progress.DB_IN_TX_CHECK_DONE);
        assert updateExn == null;
        return this.update;
    }

    /**
     * Gets the changes that will be made on the database.
     * 
     * @return the changes that will be made.
     */
    public final SQLRowValues getUpdateVals() {
        return getUpdate().getUpdateVals(getContext().getUserValues());
    }

    @Override
    protected final void executeP() throws SQLException {
        this.checkGlobalPrivate();
        if (!isExecutable())
            return;
        if (getUpdate() != null) {
            this.setup(getUpdate()).exec(true);
        } else {
            // Only non-top-level rows can lack a script, since they have no ID yet and are
            // inserted instead.
            assert !isToplevel();
            final SQLRowValues toStore = getContext().getUserValues();
            // now insert what was not in db
            final SQLRowValuesCluster.StoredRows s = InsertAction.insert(this);
            assert s != null;
            synchronized (this) {
                this.storeRes = s;
            }
            // The generated key is copied back into the user values, and a parent update gets the
            // inserted rows so that it can fill in the missing IDs.
            toStore.setPrimaryKey(s.getStoredRef(toStore));
            if (this.getParent() instanceof UpdateAction) {
                ((UpdateAction) this.getParent()).getUpdate().setMissingIDs(s);
            }
        }
    }

    public final synchronized SQLRowValuesCluster.StoredRows getStoreRes() {
        return this.storeRes;
    }

    @Override
    protected SQLRow _getStoredRow() {
        final SQLRow res = getStoredRow(getContext().getUserValues());
        // If the user values were not stored by this update, the row as read from the database is
        // returned instead.
        if (res != null)
            return res;
        else
            return this.getInDB().asRow();
    }

    @Override
    public SQLRow getStoredRow(SQLRowValues v) {
        checkModifyDone();
        final SQLRowValuesCluster.StoredRows s = this.getStoreRes();
        if (s != null) {
            final SQLRowValuesCluster.RowStoreResult rowResult = s.getRowResult(v, false);
            if (rowResult == null) {
                final String msg;
                // The message tells apart values that belong to the user graph but were not stored
                // from values that do not belong to it at all.
                if (getContext().getUserValues().getGraphItems().contains(v))
                    msg = v + " was in user values but wasn't stored, graphToStore:\n" + this.getGraphToStore().printGraph();
                else
                    msg = v + " wasn't in user values";
                throw new IllegalArgumentException(msg);
            }
            return rowResult.getStoredRow();
        }
        if (this.getUpdate().isDone()) {
            final SQLRowValues res = this.getUpdate().getStoredValues(v).get1();
            return res == null ? null : res.asRow();
        } else {
            return null;
        }
    }

    @Override
    public Tuple2<UpdateScript.RowModifType, SQLRowValues> getStoredValues(SQLRowValues v) {
        checkModifyDone();
        // A null argument stands for this action's own user values.
        if (v == null)
            v = getContext().getUserValues();
        final SQLRowValuesCluster.StoredRows s = this.getStoreRes();
        if (s != null) {
            final SQLRowValuesCluster.RowStoreResult rowResult = s.getRowResult(v);
            // A stored result exists only for rows inserted by this action, so it is always
            // reported as an INSERTION.
            assert rowResult.getStoreType() == SQLTableEvent.Mode.ROW_ADDED;
            return Tuple2.create(UpdateScript.RowModifType.INSERTION, rowResult.getStoredValues());
        }
        if (this.getUpdate().isDone()) {
            return this.getUpdate().getStoredValues(v);
        } else {
            return Tuple2.create(UpdateScript.RowModifType.NONE, null);
        }
    }

    @Override
    public UpdateScript.RowModifType getModifType() {
        // Without a row nothing is modified. A row with an existing ID is updated, and one without
        // an ID is inserted.
        if (!getSiblingType().hasRow())
            return UpdateScript.RowModifType.NONE;
        else
            return getRefToModify().isOne() ? UpdateScript.RowModifType.MODIFICATION : UpdateScript.RowModifType.INSERTION;
    }
}
