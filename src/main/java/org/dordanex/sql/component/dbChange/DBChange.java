/*
 * An immutable record of one conflict between UI edits and the database: a RowStates diff paired
 * with the Type of change found for it. Two instances are equal only when they hold the very same
 * diff object and the same type.
 */
package org.dordanex.sql.component.dbChange;

import java.util.Objects;

import org.dordanex.sql.component.diff.RowStates;

public final class DBChange {
    public static enum Type {
        ITEM_CHANGED, RECORD_LIST_CHANGED, RECORD_TO_DELETE_WAS_CHANGED, RECORD_WAS_DELETED, RECORD_WAS_CREATED,
        RECORD_TO_CREATE_ALREADY_CREATED, RECORD_WAS_REPLACED;
    }

    private final RowStates diff;
    private final Type type;

    DBChange(RowStates diff, Type type) {
        super();
        this.diff = Objects.requireNonNull(diff);
        this.type = Objects.requireNonNull(type);
    }

    public final RowStates getDiff() {
        return this.diff;
    }

    public final Type getType() {
        return this.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.diff, this.type);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final DBChange other = (DBChange) obj;
        // The diff is compared by reference, not with equals, so changes from distinct but similar
        // diffs stay distinct.
        if (this.diff == other.diff && this.type == other.type)
            return true;
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + getType() + " for " + getDiff();
    }

}
