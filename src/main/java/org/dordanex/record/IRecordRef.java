package org.dordanex.record;

import java.util.Objects;

/**
 * What refers to a record: the name of its spec and its key. A {@link Record} not yet stored may
 * have no key, a {@link RecordRef} always has one.
 */
public abstract class IRecordRef {
    private final String specName;

    /**
     * The spec name is checked once here, so getSpecName never returns null.
     */
    protected IRecordRef(final String specName) {
        this.specName = Objects.requireNonNull(specName, "Null spec");
    }

    public final String getSpecName() {
        return this.specName;
    }

    /**
     * The key.
     * 
     * @return the key, <code>null</code> if none.
     */
    public abstract RecordKey getKey();

    /**
     * The key, which must exist.
     * 
     * @return the key.
     * @throws IllegalStateException if there's no key.
     */
    public final RecordKey getRequiredKey() {
        final RecordKey res = getKey();
        // Throws rather than returning null, and puts this reference's text in the message.
        if (res == null)
            throw new IllegalStateException("No key for " + this);
        return res;
    }

    /**
     * A reference to the same record.
     * 
     * @return a reference with the spec name and the required key.
     */
    public RecordRef getRecordRef() {
        // Built anew on each call. Throws IllegalStateException through getRequiredKey when
        // there's no key.
        return new RecordRef(getSpecName(), getRequiredKey());
    }

    /**
     * A description for people.
     * 
     * @return the text.
     */
    public String print() {
        return toString();
    }
}
