package org.dordanex.record.spec;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ExceptionUtils;

/**
 * An object able to load a spec.
 *
 */
public final class SpecGetter {

    /**
     * Create a spec getter from a number of specs.
     * @param specs the specs.
     * @return the corresponding spec getter.
     */
    public static SpecGetter create(RecordSpec... specs) {
        // The array is wrapped, not copied, so later writes to it are seen by the indexed
        // collection built below.
        return create(Arrays.asList(specs));
    }

    /**
     * Create a {@link SpecGetter} from a number of specs.
     * @param specs the specs.
     * @return the corresponding spec getter.
     */
    public static SpecGetter create(Collection<? extends RecordSpec> specs) {
        return create(CollectionUtils.index(specs, RecordSpec::getName));
    }

    public static SpecGetter create(Map<String, ? extends RecordSpec> specs) {
        // Lookups go to the live map, so entries added or removed after creation are seen by later
        // calls to get().
        return create(specs::get);
    }

    public static SpecGetter create(Function<? super String, RecordSpec> getter) {
        return new SpecGetter(getter);
    }

    ///////////////////
    //// INSTANCE /////
    ///////////////////

    private final Function<? super String, RecordSpec> getter;

    private SpecGetter(Function<? super String, RecordSpec> getter) {
        super();
        this.getter = getter;
    }

    /**
     * Get a spec by name.
     * @param specName the spec name.
     * @return the specified spec.
     */
    public final RecordSpec get(String specName) {
        final RecordSpec res = this.getter.apply(specName);
        if (res == null)
            throw new IllegalStateException("Unknown spec : " + specName);
        // Rejects a getter that returns a spec stored under a different name than the one asked
        // for.
        ExceptionUtils.requireEquals(specName, res.getName(), "Name mismatch");
        return res;
    }

}
