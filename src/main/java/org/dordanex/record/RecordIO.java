package org.dordanex.record;

import java.io.IOException;
import java.util.Set;

import org.dordanex.record.spec.RecordSpec;

/**
 * I/O specification of RecordSpec.
 */
public interface RecordIO {
    /**
     * The local schema.
     */
    public RecordSpec getSpec();

    /**
     * Fetch an existing record.
     */
    public Record fetch(final RecordKey key);

    /**
     * Fetch an existing record with some of its items.
     *
     * @param items the items to fetch
     */
    public Record fetch(final RecordKey key, final Set<String> items);

    /**
     * Insert a record.
     *
     * @param r the record
     * @return the resulting record
     */
    public Record insert(final Record r) throws IOException;

    /**
     * Update a record.
     *
     * @param r the record
     * @return the resulting record
     */
    public Record update(final Record r) throws IOException;

    /**
     * See {@link #copy(RecordKey, boolean)}.
     */
    public Record copy(final RecordKey key) throws IOException;

    /**
     * Copy an existing record.
     *
     * @param key the original record to copy
     * @param forceFull whether to ensure all items are copied
     * @return the new record
     */
    public Record copy(final RecordKey key, boolean forceFull) throws IOException;

    /**
     * Delete a record.
     *
     * @param key the record key
     */
    public void delete(final RecordKey key) throws IOException;
}
