/*
 * Wraps any key value, null included, with equality and hash by value so keys can be used in maps
 * and sets.
 */
package org.dordanex.record;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The primary key of a record, e.g. a row id.
 */
@Immutable
public final class RecordKey {
    private final Object value;

    public RecordKey(final Object value) {
        this.value = value;
    }

    public final Object getValue() {
        return this.value;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null value.
        return Objects.hashCode(this.value);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        // Objects.equals makes two null keys equal, but Integer 1 and Long 1 differ.
        return Objects.equals(this.value, ((RecordKey) obj).value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + this.value;
    }
}
