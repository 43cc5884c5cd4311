package org.dordanex.utils.cc;

/**
 * Transforms an input into an output, throws no checked exception.
 * 
 * @param <E> the input type.
 * @param <T> the output type.
 */
@FunctionalInterface
public interface ITransformer<E, T> extends ITransformerExn<E, T, RuntimeException> {
}
