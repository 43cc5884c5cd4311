package org.dordanex.record;

import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.dordanex.record.spec.SpecGetter;
import org.dordanex.utils.ExceptionUtils;

/**
 * The top level interface for interacting with {@link Record}s.
 * Calls are delegated to the correct RecordIO according to the spec name of the passed reference.
 */
public final class RecordManager {
    public RecordManager(final Function<? super String, ? extends RecordIO> ioProvider) {
        setIOProvider(ioProvider);
    }

    public final void setIOProvider(final Function<? super String, ? extends RecordIO> ioProvider) {
        // A null provider is rejected here rather than at the first lookup.
        this.ioProvider = Objects.requireNonNull(ioProvider);
    }
    private Function<? super String, ? extends RecordIO> ioProvider;

    private final RecordIO getIONoNameCheck(final String specName) {
        final RecordIO res = ioProvider.apply(specName);
        if (res == null)
            throw new IllegalStateException("No RecordIO found for spec : " + specName);
        return res;
    }

    /**
     * Get the RecordIO that reads the given spec.
     *
     * @throws IllegalStateException if no RecordIO is found for the spec
     */
    public final RecordIO getIO(final String specName) {
        final RecordIO res = getIONoNameCheck(specName);
        // validate spec name
        ExceptionUtils.requireEquals(specName, res.getSpec().getName(), "Name mismatch");
        return res;
    }

    /**
     * See {@link #getIO(String)}.
     */
    public final RecordIO getIO(final IRecordRef ref) {
        return getIO(ref.getSpecName());
    }

    /**
     * Get the full spec getter.
     */
    public final SpecGetter getSpecGetter() {
        return specGetter;
    }
    /**
     * Field initialisers run before the constructor body. The lambda reads ioProvider only when
     * called, so it follows setIOProvider. It skips the name check.
     */
    private final SpecGetter specGetter = SpecGetter.create(specName -> getIONoNameCheck(specName).getSpec());

    public Record fetch(final IRecordRef ref) {
        return getIO(ref).fetch(ref.getRequiredKey());
    }

    public Record fetch(final IRecordRef ref, final Set<String> items) {
        return getIO(ref).fetch(ref.getRequiredKey(), items);
    }

    public Record insert(final Record r) throws IOException {
        return getIO(r.getSpecName()).insert(r);
    }

    /**
     * The record returned by RecordIO.update is discarded here, unlike insert.
     */
    public void update(final Record r) throws IOException {
        getIO(r.getSpecName()).update(r);
    }

    public Record copy(final RecordRef ref) throws IOException {
        return getIO(ref).copy(ref.getKey());
    }

    public Record copy(final RecordRef ref, boolean forceFull) throws IOException {
        return getIO(ref).copy(ref.getKey(), forceFull);
    }

    /**
     * Purely in-memory copy; no RecordIO is involved.
     */
    public final Record copy(final Record r) {
        return r.copy(getSpecGetter());
    }

    public void delete(final RecordRef ref) throws IOException {
        getIO(ref).delete(ref.getKey());
    }
}
