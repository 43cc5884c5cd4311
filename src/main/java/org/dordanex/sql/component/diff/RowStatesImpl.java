package org.dordanex.sql.component.diff;

import org.dordanex.sql.element.SQLElement;
import org.dordanex.utils.ExceptionUtils;

abstract class RowStatesImpl<R> extends RowStates {
    private final R uiBefore;
    private final R uiAfter;
    protected R inDBLocked;
    protected R stored;

    RowStatesImpl(SQLElement elem, R uiBefore, R uiAfter) {
        super(elem);
        this.uiBefore = uiBefore;
        this.uiAfter = uiAfter;
    }

    public final R getUIBefore() {
        return this.uiBefore;
    }

    public final R getUIAfter() {
        return this.uiAfter;
    }

    /**
     * Same as {@link #getInDBLocked()}.
     *
     * @return data in DB.
     */
    public final R getInDB() {
        return this.getInDBLocked();
    }

    /**
     * The latest DB values for this row. Before {@link Progress#BEFORE} this
     * will return {@link #getInDBUnlocked()}.
     *
     * @return the actual data in DB, as late as possible but not necessarily
     *         the {@link Progress#BEFORE_TRANSACTION before transaction} one.
     */
    public final R getLatestInDB() {
        // From BEFORE on the locked values are used, even if null for a new row; earlier the
        // unlocked ones, which throw if unset.
        return this.getProgress().compareTo(Progress.BEFORE) >= 0 ? this.inDBLocked : this.getInDBUnlocked();
    }

    /**
     * DBValues before the transaction, the earliest DB values we have.
     */
    @Override
    public abstract R getInDBUnlocked();

    protected final <V> V getInDBUnlocked(V val) {
        // Unlocked values are readable from BEFORE_TRANSACTION on and must then be non-null.
        if (this.getProgress().compareTo(Progress.BEFORE_TRANSACTION) < 0)
            throw new IllegalStateException("Not yet set : " + this);
        if (val == null)
            throw new IllegalStateException("Not set : " + this);
        return val;
    }

    /**
     * DBValues of the row in the DB once locked, can be null if new.
     *
     * @return latest DB values of the row.
     */
    @Override
    public final R getInDBLocked() {
        if (this.getProgress().compareTo(Progress.BEFORE) < 0)
            throw new IllegalStateException("Not yet set : " + this);
        return this.inDBLocked;
    }

    /**
     * Stored values during the transaction, can be null if no record.
     *
     * @return values stored in the DB, can be <code>null</code>.
     */
    @Override
    public final R getStored() {
        return this.stored;
    }

    protected final void checkExpectedProgress(Progress postMethod) {
        // A fresh instance may go straight to BEFORE, skipping BEFORE_TRANSACTION; otherwise the
        // state must be exactly the one before postMethod.
        if (this.getProgress() == Progress.CREATED && postMethod == Progress.BEFORE)
            return;
        ExceptionUtils.requireEquals(postMethod.getPrevious(), this.getProgress(), "Wrong progress");
    }
}
