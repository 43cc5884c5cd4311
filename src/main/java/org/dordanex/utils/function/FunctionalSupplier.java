package org.dordanex.utils.function;

import java.util.function.Supplier;

/**
 * A supplier that always returns the same result for the same state, so it may be called any
 * number of times.
 * 
 * @param <T> the type of result.
 */
@FunctionalInterface
public interface FunctionalSupplier<T> extends Supplier<T> {

    public static <T> FunctionalSupplier<T> get(final Supplier<T> s) {
        // Each get calls s.get again; nothing here checks that the results agree.
        return s::get;
    }
}
