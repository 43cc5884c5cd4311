/*
 * Points to a record by spec name and non-null key, returns itself as its record ref, and compares
 * by value on key and spec name.
 */
package org.dordanex.record;

import net.jcip.annotations.Immutable;

@Immutable
public final class RecordRef extends IRecordRef {
    public RecordRef(String spec, RecordKey key) {
        super(spec);
        // A null key is rejected here so that hashCode, equals and toString can use the key
        // without null checks.
        if (key == null)
            throw new NullPointerException("Null key");
        this.key = key;
    }

    @Override
    public RecordRef getRecordRef() {
        return this;
    }

    @Override
    public final RecordKey getKey() {
        return key;
    }
    private final RecordKey key;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + key.hashCode();
        result = prime * result + getSpecName().hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final RecordRef other = (RecordRef) obj;
        // Only the key and spec name count; because getClass must match, a RecordRef never equals
        // a Record that has the same key.
        if (key.equals(other.key) && getSpecName().equals(other.getSpecName()))
            return true;
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + getSpecName() + " -> " + getKey().getValue();
    }
}
