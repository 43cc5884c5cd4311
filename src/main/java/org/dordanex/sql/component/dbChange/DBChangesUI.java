/*
 * Detects rows that changed in the database while the user was editing, settles each conflict by
 * asking the user or by a preset answer, checks inside the transaction that nothing moved again,
 * and afterwards fires row-update events. addDBChangesChecks runs a check for modification actions
 * only: it creates one instance per action, stores it in the context cookies, and enables a
 * closure that looks it up and calls exec at three stages. Those stages run in order: BEFORE_EDT
 * runs resolveConflicts, BEFORE computes inTxChanges and runs checkAskedQuestions, and AFTER_TX
 * runs fireTableEvents. beforeTxChanges is computed in the constructor and shared by all three
 * stages. A conflict ends in one of three ways: the action's records are adjusted, an
 * AbortException is thrown, or a ChangeFromDBException is thrown, which hands one path back to the
 * caller.
 */
package org.dordanex.sql.component.dbChange;

import java.awt.BorderLayout;
import java.awt.Font;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.dordanex.record.IRecordRef;
import org.dordanex.record.Record;
import org.dordanex.record.RecordKey;
import org.dordanex.record.path.RecordPath;
import org.dordanex.record.serialize.LocalizedScalarIO;
import org.dordanex.record.spec.RecordItemSpec;
import org.dordanex.record.spec.Type;
import org.dordanex.sql.component.SQLComponent;
import org.dordanex.sql.component.diff.RowStates;
import org.dordanex.sql.component.diff.RowStatesList;
import org.dordanex.sql.component.diff.RowStatesSingle;
import org.dordanex.sql.element.AbortException;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.element.record.RecordIOItemSQL;
import org.dordanex.sql.element.record.RecordIOSQL;
import org.dordanex.sql.element.record.RecordPathSQL;
import org.dordanex.sql.element.record.RecordStepSQL;
import org.dordanex.sql.element.script.ChangeScript;
import org.dordanex.sql.element.script.UnarchiveScript;
import org.dordanex.sql.element.script.UpdateScript;
import org.dordanex.sql.model.RowLike;
import org.dordanex.sql.model.RowRef;
import org.dordanex.sql.model.RowRefLike;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLRowAccessor;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.SQLTableEvent;
import org.dordanex.sql.rsh.SQLRowListRSH;
import org.dordanex.sql.ui.dmc.DataModificationContext;
import org.dordanex.sql.ui.dmc.DataModificationContextExec;
import org.dordanex.sql.ui.dmc.ProgressClosure;
import org.dordanex.sql.ui.dmc.UpdateAction;
import org.dordanex.ui.FormLayouter;
import org.dordanex.utils.CollectionMap2;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.SetMap;
import org.dordanex.utils.cc.CookiesItem;
import org.dordanex.utils.i18n.TM;
import org.dalvivia.lightui.UIContext;

public final class DBChangesUI {

    /**
     * Context key read by the constructor: TRUE means overwrite the DB, FALSE means keep the DB
     * value, and absent falls back to assumeYesToPrompts.
     */
    public static final String AUTO_ANSWER = "a Boolean to answer questions without displaying them";
    /**
     * Cookie slot holding the instance for the current action, so the stage closure can find it
     * from the action alone.
     */
    public static final CookiesItem<DBChangesUI> UI_ITEM = CookiesItem.createItem("State for displaying the changes",
            DBChangesUI.class);

    /**
     * Wires conflict handling into the context; the instance must be in the cookies before the
     * first stage of the closure runs.
     */
    public static final void addDBChangesChecks(final Locale locale, final DataModificationContext ctxt) {
        // The lambda does not capture an instance; at every stage it fetches the one stored under
        // UI_ITEM for that action's context.
        final ProgressClosure<SQLException> cl = ProgressClosure.<SQLException>create((action, during) -> UI_ITEM.get(action.getContext().getCookies()).exec(during), ProgressClosure.During.BEFORE_EDT,
                ProgressClosure.During.BEFORE, ProgressClosure.During.AFTER_TX);
        // Runs on the EDT before the stages; each MODIFICATION action gets a fresh instance and
        // has the closure enabled, and any other action has it disabled.
        ctxt.addCheckDBForEDT(action -> {
            final boolean enable = action.isModifType(UpdateScript.RowModifType.MODIFICATION);
            if (enable) {
                cl.enableForAll(action);
                UI_ITEM.put(action.getContext().getCookies(), new DBChangesUI(locale, (UpdateAction) action));
            } else
                cl.disable(action);
        });
        cl.addTo(ctxt);
    }

    /**
     * Tells whether the dialog may offer "keep DB value" for this change.
     */
    public static final boolean canKeepDBValue(final DBChange change) {
        return canKeepDBValue(change.getType());
    }

    /**
     * Only item changes, records created in the DB and changed record lists can adopt the DB
     * state; every other type returns false.
     */
    public static final boolean canKeepDBValue(final DBChange.Type t) {
        if (t != DBChange.Type.ITEM_CHANGED && t != DBChange.Type.RECORD_WAS_CREATED && t != DBChange.Type.RECORD_LIST_CHANGED)
            return false;
        return true;
    }

    /**
     * Reads the privacy flag from the changed element, because list overwrites depend on it.
     */
    public static final boolean canOverwriteDBValue(final DBChange change) {
        return canOverwriteDBValue(change.getType(), change.getDiff().getElement().isPrivate());
    }

    /**
     * Every type can be overwritten except a list change of a non-private element.
     */
    public static final boolean canOverwriteDBValue(final DBChange.Type t, final boolean isPrivate) {
        // a changed list of non-private records cannot be overwritten
        if (t == DBChange.Type.RECORD_LIST_CHANGED && !isPrivate)
            return false;
        return true;
    }

    /**
     * Returns the DB value at the end of a path, from either the locked or the unlocked snapshot.
     * For a referent (join) step it returns the whole list. For an item whose values are records
     * it returns the snapshot itself. Otherwise it reads the named item, which must be present.
     */
    private static final Object getInDB(final RecordStepSQL lastStep, final RowStates states, final boolean locked) {
        final RecordItemSpec itemSpec = lastStep.getItem().getItemSpec();
        final Object inDB = locked ? states.getInDBLocked() : states.getInDBUnlocked();
        if (lastStep.getRecordStep().isReferent()) {
            // special case for join
            assert states instanceof RowStatesList;
            return inDB;
        } else
            return itemSpec.getType().valuesAreRecords() ? inDB : ((Record) inDB).getRequiredItem(itemSpec.getName());
    }

    /**
     * The modification being executed; the context, element and row states are all reached through
     * it.
     */
    private final UpdateAction action;
    private final Locale locale;
    /**
     * Fixed at construction: ASK shows a dialog per conflict, and the other two modes answer every
     * conflict the same way.
     */
    private final ResolveConflictMode resolveConflicts;
    /**
     * Changes found before the transaction, keyed by SQL path; never null once constructed.
     */
    private final Map<RecordPathSQL, DBChange> beforeTxChanges;
    /**
     * Set at During.BEFORE from the states as seen inside the transaction.
     */
    private Map<RecordPathSQL, DBChange> inTxChanges;
    /**
     * Rows used to describe record values in dialogs; null unless the mode is ASK.
     */
    private final Map<RowRef, SQLRowAccessor> externalRows;

    /**
     * The order matters: resolveConflicts must be set before askQuestions is called, and
     * beforeTxChanges must exist before fetchRowsToDisplay iterates it.
     */
    private DBChangesUI(final Locale locale, final UpdateAction action) {
        this.locale = locale;
        this.action = action;
        {
            final Boolean autoAnswer = getContext().getBoolean(AUTO_ANSWER);
            if (autoAnswer != null)
                this.resolveConflicts = autoAnswer ? ResolveConflictMode.OVERWRITE_DB : ResolveConflictMode.KEEP_DB;
            else
                this.resolveConflicts = getContext().assumeYesToPrompts() ? ResolveConflictMode.OVERWRITE_DB : ResolveConflictMode.ASK;
        }
        this.beforeTxChanges = DBChanges.createBySQLPath(this.getRowStates());
        // Rows are only fetched when dialogs will be shown; createValueComp is reached only in
        // that mode, so a null map is never read.
        this.externalRows = this.askQuestions() ? this.fetchRowsToDisplay() : null;
    }

    public final UpdateAction getAction() {
        return this.action;
    }

    public final Locale getLocale() {
        return this.locale;
    }

    public final DataModificationContextExec getContext() {
        return this.getAction().getContext();
    }

    public final RowStatesSingle getRowStates() {
        return SQLComponent.getRowStates(this.getContext());
    }

    private final boolean askQuestions() {
        return this.resolveConflicts == ResolveConflictMode.ASK;
    }

    public final Map<RecordPathSQL, DBChange> getBeforeTxChanges() {
        return this.beforeTxChanges;
    }

    // null until During.BEFORE
    private final Map<RecordPathSQL, DBChange> getInTxChanges() {
        return this.inTxChanges;
    }

    protected final SQLRowValues getExecRow(final Record afterRecord) {
        return SQLComponent.getExecRow(this.getContext(), afterRecord);
    }

    /**
     * Dispatches on the stage; an unexpected stage is an error.
     */
    private void exec(final ProgressClosure.During during) throws SQLException {
        assert this.getBeforeTxChanges() != null;
        if (during == ProgressClosure.During.BEFORE_EDT)
            this.resolveConflicts();
        else if (during == ProgressClosure.During.BEFORE) {
            this.inTxChanges = DBChanges.createBySQLPath(this.getRowStates());
            this.checkAskedQuestions();
        } else if (during == ProgressClosure.During.AFTER_TX)
            this.fireTableEvents();
        else
            throw new IllegalStateException("Nothing to do in " + during);
    }

    /**
     * For a list item, every element is added; a single item is added only when it is not null.
     */
    private final void addRowRefs(final RecordIOSQL recordIO, final boolean isList, final Object o, final Set<RowRef> refs, final Map<RowRef, SQLRowAccessor> rows) {
        if (isList) {
            for (final Object i : ((List<Object>) o))
                this.add(recordIO, i, refs, rows);
        } else if (o != null) {
            this.add(recordIO, o, refs, rows);
        }
    }

    /**
     * Records a referenced row once: new rows (negative ID) take their UI row straight from the
     * virtual row, and existing rows go into refs to be fetched later. Returns false when the ref
     * is already in refs or rows.
     */
    private final boolean add(final RecordIOSQL recordIO, final Object o, final Set<RowRef> refs, final Map<RowRef, SQLRowAccessor> rows) {
        final RowRef rowRef = recordIO.createRowRef((IRecordRef) o);
        if (!refs.contains(rowRef) && !rows.containsKey(rowRef)) {
            final SQLRowValues newRow = SQLComponent.getUIAfterRowFromVirtual(getContext(), rowRef);
            // only new rows (negative ID) have a virtual row
            assert (newRow == null) == (rowRef.getIDNumber().intValue() >= 0);
            final boolean added;
            if (newRow != null)
                added = rows.put(rowRef, newRow) == null;
            else
                added = refs.add(rowRef);
            assert added;
            return true;
        } else
            return false;
    }

    /**
     * Builds the rows needed to display record references in the dialogs. Only ITEM_CHANGED items
     * whose values refer to records are scanned. Refs are collected from the UI-before, UI-after
     * and latest-DB values, then fetched with one query per table.
     */
    protected final Map<RowRef, SQLRowAccessor> fetchRowsToDisplay() {
        final SetMap<SQLTable, RowRef> toFetch = new SetMap<>();
        final Map<RowRef, SQLRowAccessor> res = new HashMap<>();
        for (final Map.Entry<RecordPathSQL, DBChange> e : this.getBeforeTxChanges().entrySet()) {
            final RecordPathSQL p = e.getKey();
            final DBChange change = e.getValue();
            if (change.getType() != DBChange.Type.ITEM_CHANGED)
                continue;
            final RecordIOItemSQL recordIOItem = p.getLastStep().getItem();
            final Type recordType = recordIOItem.getItemSpec().getType();
            if (recordType.valuesReferToRecords()) {
                final String itemName = recordIOItem.getName();
                // refs is fresh for each path, so the same row can appear under several paths; the
                // per-table set in toFetch collapses those duplicates before fetching.
                final Set<RowRef> refs = new HashSet<>();
                final RecordIOSQL recordIO = recordIOItem.getOwnedIO();
                final RowStatesSingle rowStatesSingle = (RowStatesSingle) change.getDiff();
                final Object beforeVal = rowStatesSingle.getUIBefore().getItem(itemName);
                final Object afterVal = rowStatesSingle.getUIAfter().getItem(itemName);
                final Object inDB = rowStatesSingle.getLatestInDB().getItem(itemName);
                final boolean isList = recordType.isList();
                this.addRowRefs(recordIO, isList, beforeVal, refs, res);
                this.addRowRefs(recordIO, isList, afterVal, refs, res);
                this.addRowRefs(recordIO, isList, inDB, refs, res);
                // New rows are already in res through add, so only existing rows reach the fetch.
                toFetch.addAll(recordIO.getElement().getTable(), refs);
            }
        }
        for (final Map.Entry<SQLTable, Set<RowRef>> e : toFetch.entrySet()) {
            final List<SQLRow> fetchedRows = SQLRowListRSH.get(e.getKey()).createFetcherFromRows(e.getValue()).fetch();
            // Merges the fetched rows into res, indexed by their ref.
            CollectionUtils.putAllFailingIfPresent(res, RowLike.indexByRef(fetchedRows));
        }
        return res;
    }

    /**
     * Builds the read-only field showing one value. Null becomes an italic localized empty text. A
     * record value is converted to a row and a reference is looked up in externalRows, and both
     * are shown by the element's description. A scalar is formatted for the locale.
     */
    private final JTextComponent createValueComp(final RecordIOItemSQL recordIOItem, final Object o) {
        final String txt;
        if (o == null) {
            txt = TM.tr("emptyValue");
        } else if (recordIOItem.getItemSpec().getType().isRecordType()) {
            final RecordIOSQL ownedIO = recordIOItem.getOwnedIO();
            final SQLRowAccessor row;
            if (recordIOItem.getItemSpec().getType().valuesAreRecords())
                row = ownedIO.recordToRow((Record) o, true);
            else
                row = this.externalRows.get(ownedIO.createRowRef((IRecordRef) o));
            txt = ownedIO.getElement().getDescription(row);
        } else {
            txt = LocalizedScalarIO.getInstance(this.getLocale()).toString(recordIOItem.getItemSpec().getType(), o);
        }
        final JTextField res = new JTextField(txt);
        if (o == null)
            res.setFont(res.getFont().deriveFont(Font.ITALIC));
        res.setEditable(false);
        return res;
    }

    /**
     * The message key depends on whether the user also changed this value in the UI.
     */
    private final String getChangedMessage(final boolean uiChanged, final RecordIOSQL io, final RecordPathSQL p) {
        return org.dordanex.sql.TM.tr(this.getLocale(), uiChanged ? "sqlComp.changedInDBAndInUI" : "sqlComp.changedInDBNotInUI", io.pathAsString(p));
    }

    /**
     * Walks every change found before the transaction and decides for each one whether to
     * overwrite the DB, keep the DB value, or cancel. The first kept value or cancel ends the loop
     * with an exception. Overwrites may adjust the action's records and register transaction work.
     * If any records were adjusted, the action is told once at the end.
     */
    private void resolveConflicts() throws SQLException {
        if (this.getBeforeTxChanges().isEmpty())
            return;
        final org.dordanex.sql.TM tm = org.dordanex.sql.TM.getInstance(this.getLocale());
        final DataModificationContextExec execCtxt = this.getContext();
        final RowStatesSingle ctxtRowStates = this.getRowStates();
        final RecordIOSQL io = this.getAction().getElement().getRecordIO();
        // Atomic so the overwriteRun lambdas can set it; it records that the action's records were
        // modified.
        final AtomicBoolean actionValuesChanged = new AtomicBoolean(false);
        for (final Map.Entry<RecordPathSQL, DBChange> e : this.getBeforeTxChanges().entrySet()) {
            final RecordPathSQL sqlPath = e.getKey();
            final DBChange change = e.getValue();

            // Both flags depend only on the change type and privacy, and they decide which buttons
            // the dialog offers.
            final boolean canOverwriteDBValue = canOverwriteDBValue(change);
            final boolean canKeepDBValue = canKeepDBValue(change);

            // we could create unnecessary components but not a problem for now
            String overwriteDB;
            final String keepDBVal;
            final Object msg;
            Runnable overwriteRun;

            final RecordStepSQL lastStep = sqlPath.getLastStep();
            // A referent (join) step has no single item, so recordIOItem stays null for list
            // changes.
            final RecordIOItemSQL recordIOItem = lastStep.getRecordStep().isReferent() ? null : lastStep.getItem();
            final RowStatesSingle rowStatesSingle;
            final RowStatesList rowStatesList;
            if (change.getDiff() instanceof RowStatesSingle) {
                rowStatesSingle = (RowStatesSingle) change.getDiff();
                rowStatesList = null;
            } else {
                rowStatesSingle = null;
                rowStatesList = (RowStatesList) change.getDiff();
            }

            // Default button labels; some cases below replace the overwrite label, with "continue"
            // or "restore" for example.
            overwriteDB = tm.trA("sqlComp.keepValueOverwriteDB");
            keepDBVal = tm.trA("sqlComp.forgetValueKeepDB");
            overwriteRun = null;

            switch (change.getType()) {
            case ITEM_CHANGED:
            case RECORD_WAS_CREATED:
                assert canOverwriteDBValue && canKeepDBValue;
                // Without dialogs no message is needed, and both answers are allowed for these
                // types.
                if (!this.askQuestions()) {
                    msg = null;
                    break;
                }
                // A composition link means the item holds whole records, which is only expected
                // for RECORD_WAS_CREATED; the record itself is then compared rather than one of
                // its items.
                final boolean valuesAreRecords = lastStep.getItem().isLinkType(SQLElementLink.LinkType.COMPOSITION);
                assert (change.getType() == DBChange.Type.RECORD_WAS_CREATED) == valuesAreRecords : "Mismatch between valuesAreRecords: " + valuesAreRecords + " and " + change;
                final Function<? super Record, Object> getObject = valuesAreRecords ? Function.identity() : r -> r.getItem(recordIOItem.getName());
                final Object beforeVal = getObject.apply(rowStatesSingle.getUIBefore());
                final Object afterVal = getObject.apply(rowStatesSingle.getUIAfter());
                final Object inDB = getObject.apply(rowStatesSingle.getLatestInDB());
                // When the UI value did not change, the "before input" field is left out and the
                // message says the change came only from the DB.
                final boolean uiChanged = !Objects.equals(beforeVal, afterVal);
                final String changedMessage;
                if (valuesAreRecords) {
                    assert beforeVal == null && afterVal == null && inDB != null;
                    changedMessage = tm.trM("sqlComp.recordCreatedInDB", "path", io.pathAsString(sqlPath), "elem", change.getDiff().getElement().getName());
                } else {
                    changedMessage = this.getChangedMessage(uiChanged, io, sqlPath);
                }
                final JPanel panel = new JPanel(new BorderLayout());
                final JPanel valuesPanel = new JPanel();
                panel.add(valuesPanel, BorderLayout.CENTER);
                final FormLayouter layouter = new FormLayouter(valuesPanel, 1);
                if (uiChanged)
                    layouter.add(tm.trA("sqlComp.beforeInput"), this.createValueComp(recordIOItem, beforeVal));
                layouter.add(tm.trA("sqlComp.inDB"), this.createValueComp(recordIOItem, inDB));
                layouter.add(tm.trA("sqlComp.afterInput"), this.createValueComp(recordIOItem, afterVal));
                panel.add(new JLabel(changedMessage), BorderLayout.PAGE_START);
                msg = panel;
                break;
            case RECORD_LIST_CHANGED:
                assert canKeepDBValue;
                // The list counts as changed in the UI when its before and after contents differ.
                final boolean uiListChanged = !Objects.equals(rowStatesList.getUIBefore(), rowStatesList.getUIAfter());
                msg = this.getChangedMessage(uiListChanged, io, sqlPath);
                if (change.getDiff().getElement().isPrivate()) {
                    assert canOverwriteDBValue;
                    // Keys of the records currently in the DB list, captured now for use by
                    // overwriteRun.
                    final Set<RecordKey> dbKeys = Record.index(rowStatesList.getLatestInDB()).keySet();
                    final SQLElementLink joinLink = lastStep.getItem().getLink();
                    assert joinLink.isJoin() && joinLink.getLinkType() == SQLElementLink.LinkType.COMPOSITION;
                    // When the list is overwritten, every UI-after record whose key is no longer
                    // in the DB has its key cleared, along with the primary keys of its row and
                    // its join row, so it is written as a new row. For example, with after keys
                    // {1, 2, null} and DB keys {1}, only record 2 is reset, and the null-keyed
                    // record is skipped.
                    overwriteRun = () -> {
                        for (final Record after : ((RowStatesList) change.getDiff()).getUIAfter()) {
                            if (after.getKey() != null && !dbKeys.contains(after.getKey())) {
                                // don't reuse the key nor the join row
                                final SQLRowValues afterRow = getExecRow(after);
                                after.setKey(null);
                                afterRow.clearPrimaryKeys();
                                joinLink.getJoinFromOwned(afterRow).clearPrimaryKeys();
                            }
                        }
                        actionValuesChanged.set(true);
                    };
                } else {
                    assert lastStep.getRecordStep().isReferent();
                    overwriteRun = null;
                }
                break;
            case RECORD_TO_DELETE_WAS_CHANGED:
                assert canOverwriteDBValue && !canKeepDBValue;
                // index is shown 1-based (item index 0 displays as 1), and an empty owner path is
                // shown as "none".
                final Map<String, Object> map = CollectionUtils.newHashMap(4);
                map.put("elem", change.getDiff().getElement().getName());
                map.put("index", lastStep.getRecordStep().getItemIndex() + 1);
                final String pathAsString = io.pathAsString(sqlPath.minusLast());
                map.put("path", pathAsString.isEmpty() ? "none" : pathAsString);
                msg = tm.trM("sqlComp.deletedRecordChanged", map);
                overwriteRun = null;
                overwriteDB = tm.trA("continue");
                break;
            case RECORD_WAS_DELETED:
                assert canOverwriteDBValue && !canKeepDBValue;
                // where to add the re-created record
                final RowStatesSingle ownerStates = ((RowStatesSingle) ctxtRowStates.getRowStates(sqlPath.getRecordPath().minusLast()));

                // Registered as work at the start of the transaction: it unarchives the deleted
                // record under its former owner and link. Zero changed rows means the DB changed
                // again, so the action aborts.
                this.getAction().addTransactionStart((transaction) -> {
                    final RowRef uiBeforeRowRef = ((RowStatesSingle) change.getDiff()).getUIBeforeRowRef();
                    final UnarchiveScript unarchiveScript = new UnarchiveScript(change.getDiff().getElement(), uiBeforeRowRef);
                    unarchiveScript.setPrivateOwnerFunction(r -> {
                        assert uiBeforeRowRef.isSameRow(r);
                        return new UnarchiveScript.OwnerAndLink(ownerStates.getUIBeforeRowRef(), lastStep.getItem().getLink());
                    });
                    final ChangeScript.ScriptResult unarchiveRes = unarchiveScript.exec();
                    if (unarchiveRes.getChangedRowCount() == 0)
                        throw dbChangedAgain(tm);
                });
                overwriteDB = tm.trA("sqlComp.recordDeleted.restore");
                msg = tm.trM("sqlComp.recordDeleted", "path", io.pathAsString(sqlPath), "elem", change.getDiff().getElement().getName());
                break;
            case RECORD_TO_CREATE_ALREADY_CREATED:
                assert canOverwriteDBValue && !canKeepDBValue;
                overwriteRun = null;
                msg = tm.trM("sqlComp.newRecordButAlreadyExist", "elem", change.getDiff().getElement().getName());
                // overwriteDB defined above
                break;
            case RECORD_WAS_REPLACED:
                assert canOverwriteDBValue && !canKeepDBValue;
                // A replaced record must be a single item, not a list element, hence index -1.
                assert lastStep.getRecordStep().getItemIndex() == -1;
                msg = tm.trM("sqlComp.recordWasReplaced", "path", io.pathAsString(sqlPath), "elem", change.getDiff().getElement().getName());

                // For a private element, the UI-after record and its row lose their keys right
                // away so the record is inserted as a new row, and the action is flagged as
                // changed.
                if (change.getDiff().getElement().isPrivate()) {
                    rowStatesSingle.getUIAfter().setKey(null);
                    this.getExecRow(rowStatesSingle.getUIAfter()).clearPrimaryKeys();
                    actionValuesChanged.set(true);
                    overwriteRun = null;
                } else {
                    overwriteRun = null;
                    overwriteDB = tm.trA("continue");
                }
                break;
            default:
                throw new IllegalStateException("Unknown type " + change);
            }
            // Tri-state answer: null means cancel, true means overwrite the DB, false means keep
            // the DB value.
            final Boolean overwriteDB_;
            if (this.resolveConflicts == ResolveConflictMode.ASK) {
                final String cancelTxt = tm.trA("cancel");
                // Options are ordered overwrite, keep, then cancel, which is always last. For
                // example, with only overwrite allowed the list is [overwrite, cancel], so answer
                // 0 gives true and answer 1 cancels.
                final List<String> options = new ArrayList<>(3);
                if (canOverwriteDBValue)
                    options.add(overwriteDB);
                if (canKeepDBValue)
                    options.add(keepDBVal);
                assert !options.isEmpty();
                options.add(cancelTxt);
                final int ans = JOptionPane.showOptionDialog(execCtxt.getComp(), msg, tm.trA("sqlComp.dbChanged"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options.toArray(), cancelTxt);
                // Closing the dialog counts the same as choosing cancel.
                if (ans == JOptionPane.CLOSED_OPTION || ans == options.size() - 1) {
                    overwriteDB_ = null;
                } else {
                    // The chosen label is compared with the overwrite label, which is why each
                    // case sets overwriteDB to the text actually shown.
                    overwriteDB_ = options.get(ans).equals(overwriteDB);
                }
            } else {
                overwriteDB_ = this.resolveConflicts == ResolveConflictMode.OVERWRITE_DB;
            }

            // A cancel marks the context so the user is not warned again, then aborts the whole
            // modification.
            if (overwriteDB_ == null) {
                execCtxt.put("warn user of modification cancellation", Boolean.FALSE);
                throw new AbortException("User cancelled because DB changed");
            }

            if (overwriteDB_) {
                // With a preset OVERWRITE_DB answer, a non-overwritable change still aborts here.
                if (canOverwriteDBValue) {
                    if (overwriteRun != null)
                        overwriteRun.run();
                } else {
                    throw new AbortException("Cannot overwrite DB values for " + change + " at " + sqlPath);
                }
            } else {
                if (canKeepDBValue) {
                    assert !actionValuesChanged.get() : "Already changed";
                    // For a list change, the states handed back are those of the owner record;
                    // otherwise they are the record's own states.
                    final RowStatesSingle statesToChange;
                    if (rowStatesList != null) {
                        final RecordPath minusLast = sqlPath.getRecordPath().minusLast();
                        statesToChange = (RowStatesSingle) ctxtRowStates.getRowStates(minusLast);
                        assert statesToChange != null : "Missing RowStatesSingle for " + minusLast;
                    } else {
                        statesToChange = rowStatesSingle;
                    }
                    // Throwing stops the loop, so at most one kept conflict is reported per run
                    // and later changes are not processed.
                    throw new ChangeFromDBException(sqlPath, change, statesToChange);
                } else {
                    throw new AbortException("Cannot keep DB values for " + change + " at " + sqlPath);
                }
            }
        }
        if (actionValuesChanged.get())
            this.getAction().valuesChanged();
    }

    /**
     * Runs inside the transaction and only in ASK mode, because only then did the user answer
     * based on a snapshot. It aborts if a change appears that was not seen before (compared by
     * path and change). It also aborts if a path present in both maps now shows a different DB
     * value in its locked snapshot than in its unlocked one.
     */
    protected final void checkAskedQuestions() {
        if (!this.askQuestions())
            return;
        final org.dordanex.sql.TM tm = org.dordanex.sql.TM.getInstance(this.getLocale());
        if (!this.getBeforeTxChanges().entrySet().containsAll(this.getInTxChanges().entrySet()))
            throw this.createAbort("Additional fields have changed in the DB.", tm.trA("sqlComp.moreFieldsChanged"), tm.trA("sqlComp.dbChanged"));

        for (final Map.Entry<RecordPathSQL, DBChange> e : this.getBeforeTxChanges().entrySet()) {
            final RecordPathSQL p = e.getKey();
            final RecordStepSQL lastStep = p.getLastStep();
            run: {
                final DBChange beforeChange = e.getValue();
                final DBChange inTxChange = this.getInTxChanges().get(p);
                // A path that is no longer changed needs no comparison.
                if (inTxChange == null)
                    break run;
                final RowStates rowStates = beforeChange.getDiff();
                assert rowStates == this.getInTxChanges().get(p).getDiff();
                // A difference between the unlocked value (seen when the user answered) and the
                // locked one means another writer changed it meanwhile.
                final boolean dbChanged = !Objects.equals(getInDB(lastStep, rowStates, false), getInDB(lastStep, rowStates, true));
                if (dbChanged)
                    throw dbChangedAgain(tm);
            }
        }
    }

    /**
     * Shared abort for a DB that changed again, also used by the unarchive step.
     */
    protected final AbortException dbChangedAgain(final org.dordanex.sql.TM tm) {
        return this.createAbort("DB changed again.", tm.trA("sqlComp.valuesChangedAgain"), tm.trA("sqlComp.dbChanged"));
    }

    protected final AbortException createAbort(final String exnMsg, final String msg, final String title) {
        return this.createAbort(exnMsg, msg, title, UIContext.MessageType.WARNING);
    }

    /**
     * Shows the message, marks the context so the cancellation is not warned about again, and
     * returns the exception without throwing it.
     */
    protected final AbortException createAbort(final String exnMsg, final String msg, final String title, final UIContext.MessageType type) {
        final DataModificationContextExec execCtxt = this.getContext();
        execCtxt.showMessage(msg, title, type);
        execCtxt.put("warn user of modification cancellation", Boolean.FALSE);
        return new AbortException(exnMsg);
    }

    /**
     * Notifies listeners of rows the DB changes touched. In-tx and before changes are merged, with
     * before changes winning when both have the same path. The edited root row is always fired.
     */
    protected final void fireTableEvents() {
        final boolean noInTxChanges = this.getInTxChanges() == null || this.getInTxChanges().isEmpty();
        if (noInTxChanges && this.getBeforeTxChanges().isEmpty())
            return;
        final Map<RecordPathSQL, DBChange> changes;
        if (noInTxChanges) {
            changes = this.getBeforeTxChanges();
        } else {
            changes = new HashMap<>(this.getInTxChanges());
            changes.putAll(this.getBeforeTxChanges());
        }
        final RowStatesSingle ctxtRowStates = this.getRowStates();
        // With NULL_MEANS_ALL, a null row set for a table stands for every row of that table.
        final SetMap<SQLTable, RowRef> toFire = new SetMap<>(CollectionMap2.Mode.NULL_MEANS_ALL);
        // Fires the UI-before row of a single-row state.
        final Consumer<RowStates> addToFire = states -> {
            final RowRef ref = ((RowStatesSingle) states).getUIBeforeRowRef();
            toFire.add(ref.getTable(), ref);
        };
        addToFire.accept(ctxtRowStates);
        for (final Map.Entry<RecordPathSQL, DBChange> e : changes.entrySet()) {
            final RecordPath p = e.getKey().getRecordPath();
            final DBChange change = e.getValue();
            switch (change.getType()) {
            case ITEM_CHANGED:
            case RECORD_WAS_DELETED:
                addToFire.accept(change.getDiff());
                break;
            case RECORD_LIST_CHANGED:
                // null means every row of the table
                toFire.put(change.getDiff().getElement().getTable(), null);
                break;
            case RECORD_TO_DELETE_WAS_CHANGED:
                // A negative index means the path ends on a single record; otherwise the indexed
                // element of the UI-before list is fired.
                final int itemIndex = p.getLastStep().getItemIndex();
                if (itemIndex < 0) {
                    addToFire.accept(change.getDiff());
                } else {
                    final RowRef ref = ((RowStatesList) change.getDiff()).getUIBeforeRowRef(itemIndex);
                    toFire.add(ref.getTable(), ref);
                }
                break;
            case RECORD_WAS_CREATED:
            case RECORD_TO_CREATE_ALREADY_CREATED:
            case RECORD_WAS_REPLACED:
                break;
            default:
                throw new IllegalStateException("Unknown type");
            }
            // Any change to a private element other than an item change also refreshes its owner
            // record.
            if (change.getType() != DBChange.Type.ITEM_CHANGED && change.getDiff().getElement().isPrivate())
                addToFire.accept(ctxtRowStates.getRowStates(p.minusLast()));
        }
        for (final Map.Entry<SQLTable, Set<RowRef>> e : toFire.entrySet()) {
            final SQLTable t = e.getKey();

            // A null set is turned into the table's "every row" reference, so one event covers the
            // whole table.
            final Collection<? extends RowRefLike> rows = e.getValue() == null ? Collections.singleton(t.getEveryRow()) : e.getValue();
            for (final RowRefLike r : rows) {
                t.fire(new SQLTableEvent(this, r, SQLTableEvent.Mode.ROW_UPDATED, null));
            }
        }
    }

    // how to resolve conflicts with the DB
    public static enum ResolveConflictMode {
        /**
         * ASK opens a dialog for each conflict; OVERWRITE_DB and KEEP_DB answer every conflict
         * without one.
         */
        ASK, OVERWRITE_DB, KEEP_DB
    };

    /**
     * Thrown when the user keeps a DB value; it carries the path, the change and the states a
     * caller needs in order to merge the DB value into the edit.
     */
    public static final class ChangeFromDBException extends AbortException {

        private final RecordPathSQL sqlPath;
        private final DBChange change;
        private final RowStatesSingle statesToChange;

        /**
         * All three arguments are required, and the message is fixed.
         */
        ChangeFromDBException(final RecordPathSQL sqlPath, final DBChange change, final RowStatesSingle statesToChange) {
            super("merge some changes made in the DB");
            this.sqlPath = Objects.requireNonNull(sqlPath);
            this.change = Objects.requireNonNull(change);
            this.statesToChange = Objects.requireNonNull(statesToChange);
        }

        public final RecordPathSQL getPath() {
            return this.sqlPath;
        }

        public final DBChange getChange() {
            return this.change;
        }

        // never null (the states of our record, i.e. either the "owner" if change is a list or the record)
        public final RowStatesSingle getStatesToChange() {
            return this.statesToChange;
        }

        @Override
        public String toString() {
            // Shows the path and the states to change, not the change itself.
            return this.getClass().getSimpleName() + " at " + this.getPath() + " " + this.getStatesToChange();
        }
    }

}
