package org.dordanex.utils.cc;

import java.util.function.Function;

/**
 * Shared transformers.
 * 
 * @param <E> the input type.
 * @param <T> the output type.
 */
public interface Transformer<E, T> extends Function<E, T> {

    /**
     * The transformer returning its input.
     * 
     * @return the identity.
     */
    public static <T> Transformer<T, T> nopTransformer() {
        // Returns the input itself, null included.
        return o -> o;
    }
}
