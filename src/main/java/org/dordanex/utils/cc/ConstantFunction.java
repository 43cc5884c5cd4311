package org.dordanex.utils.cc;

import java.util.function.Function;

/**
 * A function returning the same value whatever its input.
 * 
 * @param <T> the input type.
 * @param <R> the output type.
 */
public final class ConstantFunction<T, R> implements Function<T, R> {

    /**
     * The value, possibly null, is returned for every input, null included; the input is never
     * read.
     */
    public static <T, R> ConstantFunction<T, R> create(final R value) {
        return new ConstantFunction<>(value);
    }

    private final R value;

    private ConstantFunction(final R value) {
        this.value = value;
    }

    @Override
    public R apply(final T t) {
        return this.value;
    }
}
