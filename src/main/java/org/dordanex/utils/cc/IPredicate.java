package org.dordanex.utils.cc;

import java.util.function.Predicate;

/**
 * Shared predicates.
 * 
 * @param <T> the type of input.
 */
public interface IPredicate<T> extends Predicate<T> {

    /**
     * A predicate accepting everything.
     * 
     * @return a predicate always <code>true</code>.
     */
    public static <T> IPredicate<T> truePredicate() {
        // The input, null included, is never examined.
        return o -> true;
    }
}
