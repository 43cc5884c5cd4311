/*
 * Defines the base for change scripts that can carry an optional user, plus the result types that
 * scripts return: a store mode enum, a result interface, a shared empty result and an abstract
 * stored-rows result. A user is held as a Value, and setUser runs the userWillChange hook before
 * replacing it.
 */
package org.dordanex.sql.element.script;

import java.util.Set;

import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValuesCluster;
import org.dordanex.sql.users.User;
import org.dordanex.utils.Value;

public abstract class ChangeScript extends ChangeSource {

    /**
     * Shared result for scripts that store nothing: mode NONE and zero changed rows.
     */
    protected static final ScriptResult EMPTY_RES = new ScriptResult() {
        @Override
        public final ScriptStoreMode getStoreMode() {
            return ScriptStoreMode.NONE;
        }

        @Override
        public int getChangedRowCount() {
            return 0;
        }
    };

    public static enum ScriptStoreMode {
        NONE, INSERT, UPDATE, COMMIT, ARCHIVE, UNARCHIVE;
    }

    /**
     * Base for results of scripts that stored rows; the changed row count and cluster store result
     * are fixed at construction, and subclasses supply only the sent values.
     */
    public static abstract class ScriptStoreResult implements IScriptStoreResult {
        private final int changedRowCount;
        private final SQLRowValuesCluster.StoreResult storeRes;

        ScriptStoreResult(final int changedRowCount, final SQLRowValuesCluster.StoreResult storeRes) {
            this.changedRowCount = changedRowCount;
            this.storeRes = storeRes;
        }

        @Override
        public final int getChangedRowCount() {
            return this.changedRowCount;
        }

        public final SQLRowValuesCluster.StoreResult getStoreRes() {
            return this.storeRes;
        }

        public abstract Set<SQLRowValues> getSentValues();

        @Override
        public final String toString() {
            return getClass().getSimpleName() + " stored " + getStoredCount() + " row(s)";
        }
    }

    /**
     * Starts as an empty Value rather than null, so getUser never returns null unless setUser is
     * given null.
     */
    private Value<User> user = Value.getNone();

    ChangeScript(SQLElement elem) {
        this((SQLElementDirectory) null, elem);
    }

    ChangeScript(SQLElementDirectory dir, SQLElement elem) {
        super(dir, elem);
    }

    public final Value<User> getUser() {
        return this.user;
    }

    /**
     * Reads the directory's current user on each call, so two calls can resolve differently if the
     * current user changes in between.
     */
    protected final Value<User> getResolvedUser() {
        return getUser().asSome(getDirectory().getCurrentUserManager().getCurrentUser());
    }

    public final void setUser(Value<User> v) {
        // The hook runs before the assignment, so an override still sees the previous user through
        // getUser.
        userWillChange();
        this.user = v;
    }

    /**
     * No-op by default; overriding it is how a subclass reacts to a user change.
     */
    protected void userWillChange() {
    }

    public static interface ScriptResult {

        public ScriptStoreMode getStoreMode();

        public int getChangedRowCount();
    }
}
