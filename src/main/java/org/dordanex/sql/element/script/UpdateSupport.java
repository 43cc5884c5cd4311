/*
 * Runs an SQL UPDATE limited to a known set of primary keys, together with the keys of rows that
 * the new values reference, as one atomic unit that fires element events. Factories take either
 * TableValues, which carry both key sets, or an UpdateBuilder plus keys, whose WHERE is narrowed
 * to those keys and which may not write foreign keys. execute resets counts and builds the update
 * event. Then, inside one transaction, it fires before, optionally checks and locks the updated
 * and referenced rows, runs preExec, the update and postExec, and fires after. It returns an
 * UPDATE-mode result.
 */
package org.dordanex.sql.element.script;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.element.SQLElementEvent;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.model.IndexedPKs;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.Where;
import org.dordanex.sql.request.Update;
import org.dordanex.sql.request.UpdateBuilder;
import org.dordanex.sql.request.UpdateReturn;
import org.dordanex.sql.rows.TableValues;
import org.dordanex.sql.utils.SQLUtils;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.cc.IExnClosure;

public final class UpdateSupport extends ChangeSource {

    private final Update update;
    /**
     * Immutable copy of the keys to update; the constructor asserts it is not empty.
     */
    private final Set<Number> ids;
    /**
     * Referenced table to keys of referenced rows; empty for builder-based creation.
     */
    private final Map<SQLTable, Set<Number>> referencedIDs;

    public static final UpdateSupport create(final TableValues rows, final SQLElementDirectory dir) {
        return create(rows, dir, true);
    }

    public static final UpdateSupport create(final TableValues rows, final SQLElementDirectory dir, boolean overrideMetadataUser) {
        // Without IDs the update could not be limited to known rows nor those rows locked, so such
        // values are rejected.
        if (rows.getIDs() == null) {
            throw new IllegalArgumentException("Wasn't created with IDs : " + rows);
        }
        final UpdateBuilder updateBuilder = rows.createUpdateBuilder();
        // With no builder there is no update to run; null goes back to the caller, who must check
        // for it.
        if (updateBuilder == null) {
            return null;
        }
        return create(updateBuilder, rows.getIDs(), rows.getReferencedIDs(), dir, overrideMetadataUser);
    }

    public static final UpdateSupport create(final UpdateBuilder updateBuilder, final Collection<? extends Number> ids, final SQLElementDirectory dir) {
        return create(updateBuilder, ids, dir, true);
    }

    public static final UpdateSupport create(final UpdateBuilder updateBuilder, final Collection<? extends Number> ids, final SQLElementDirectory dir, boolean overrideMetadataUser) {
        Objects.requireNonNull(ids);
        // Writing a foreign key would point rows at keys this class does not know, so their
        // referenced rows could not be checked; such builders are refused.
        if (!Collections.disjoint(updateBuilder.getTable().getFieldsNames(SQLTable.VirtualFields.FOREIGN_KEYS), updateBuilder.getFieldsNames())) {
            throw new UnsupportedOperationException("Cannot get referenced IDs for " + updateBuilder);
        }
        // Mutates the caller's builder: keys {3, 7} and an existing WHERE A > 0 give key IN (3, 7)
        // AND A > 0.
        updateBuilder.setWhere(Where.inValues(updateBuilder.getTable().getKey(), ids).and(updateBuilder.getWhere()));
        // An empty map rather than null keeps checkAndLockReferencedRows from throwing its
        // IllegalStateException.
        return create(updateBuilder, ids, Collections.<SQLTable, Set<Number>>emptyMap(), dir, overrideMetadataUser);
    }

    private static final UpdateSupport create(final UpdateBuilder updateBuilder, final Collection<? extends Number> ids, final Map<SQLTable, Set<Number>> referencedIDs, final SQLElementDirectory dir, boolean overrideMetadataUser) {
        // Must happen before build, since the built Update is what carries the metadata user.
        if (overrideMetadataUser) {
            updateBuilder.setMetadataUser(dir.getCurrentUserManager().getCurrentUser());
        }
        return new UpdateSupport(updateBuilder.build(), ids, referencedIDs, dir);
    }

    UpdateSupport(final Update update, final Collection<? extends Number> ids, final Map<SQLTable, Set<Number>> referencedIDs, final SQLElementDirectory dir) {
        super(dir.getRequiredElement(update.getTable()));
        this.update = update;
        this.ids = CollectionUtils.toImmutableSet(ids, HashSet::new);
        this.referencedIDs = referencedIDs;
        // Checked only when assertions are enabled; checkAndLockRowsToUpdate also returns early on
        // no keys.
        assert !ids.isEmpty();
    }

    public final Update getUpdate() {
        return update;
    }

    public final Set<Number> getIDs() {
        return ids;
    }

    @Override
    public ChangeScript.ScriptResult exec() throws SQLException {
        return execute();
    }

    public final SQLElementEvent createElementEvent() {
        return SQLElementEvent.createUpdateEvent(this, getDirectory(), getUpdate(), getIDs());
    }

    public final ChangeScript.ScriptResult execute() throws SQLException {
        return execute(null);
    }

    public final ChangeScript.ScriptResult execute(Boolean checkValidity) throws SQLException {
        return execute(checkValidity, null, null);
    }

    public final ChangeScript.ScriptResult execute(Boolean checkValidity, final IExnClosure<UpdateSupport, SQLException> preExec, final IExnClosure<UpdateSupport, SQLException> postExec) throws SQLException {
        resetCounts();
        final SQLElementEvent res = createElementEvent();
        // All steps share one transaction, so the row locks taken by checkAndLock are held through
        // preExec, the update and postExec, and are released at commit.
        SQLUtils.executeAtomic(getUpdate().getTable().getDBSystemRoot().getDataSource(), true, ds -> {
            res.fireBefore();
            checkAndLock(checkValidity);
            if (preExec != null) {
                preExec.executeChecked(this);
            }
            // With owned composition links only the updated IDs are fetched for the event;
            // otherwise full row values are returned and passed to it.
            if (getElement().hasOwnedLinks(SQLElementLink.LinkType.COMPOSITION)) {
                update(UpdateReturn.IDS, res::setStoredIDs);
            } else {
                update(UpdateReturn.ROWVALUES, res::setRowValues);
            }
            if (postExec != null) {
                postExec.executeChecked(this);
            }
            res.fireAfter();
            return null;
        });
        // Built after the transaction; the counts it reports were cleared by resetCounts at the
        // start of this run.
        return createScriptResult(ChangeScript.ScriptStoreMode.UPDATE);
    }

    private final <R> void update(UpdateReturn<R> mode, final Consumer<? super R> cons) throws SQLException {
        final R res = getUpdate().<R>updateWithIDs(mode, true, getIDs());
        cons.accept(res);
    }

    public final void checkAndLock() throws SQLException {
        this.checkAndLock(null);
    }

    public final void checkAndLock(Boolean checkValidity) throws SQLException {
        // A null checkValidity leaves the decision to SQLRowValues.isValidityChecked; when it says
        // no, no rows are locked.
        if (SQLRowValues.isValidityChecked(checkValidity)) {
            this.checkAndLockRowsToUpdate();
            this.checkAndLockReferencedRows();
        }
    }

    public final void checkAndLockRowsToUpdate() {
        final Set<Number> ids = this.getIDs();
        if (ids.isEmpty())
            return;

        final SQLTable updT = this.getUpdate().getTable();
        final SQLSelect selLock = new SQLSelect().addSelect(updT.getKey());
        selLock.setWhere(Where.inValues(updT.getKey(), ids));
        // The UPDATE lock keeps the selected rows locked until the surrounding transaction ends.
        selLock.setLockStrength(SQLSelect.LockStrength.UPDATE);

        final List<Number> lockedIDs = updT.getDBSystemRoot().getDataSource().executeCol(selLock.asString());
        // Fewer keys than requested means some rows are missing; for keys {1, 2, 5} with only 1
        // and 5 found, the message lists 2.
        if (lockedIDs.size() < ids.size()) {
            throw new IllegalStateException("Some IDs are invalid : " + CollectionUtils.subtract(ids, lockedIDs));
        }
    }

    public final void checkAndLockReferencedRows() throws SQLException {
        // Only a null map passed to the package constructor leads here; the factories always
        // supply a map.
        if (this.referencedIDs == null)
            throw new IllegalStateException("Wasn't created with referenced rows");
        IndexedPKs.checkAndLock(this.referencedIDs);
    }
}
