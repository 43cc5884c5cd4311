package org.dordanex.utils.cc;

/**
 * Transforms an input into an output, may throw a checked exception.
 * 
 * @param <E> the input type.
 * @param <T> the output type.
 * @param <X> the exception type.
 */
@FunctionalInterface
public interface ITransformerExn<E, T, X extends Exception> {

	/**
	 * ITransformer fixes X to RuntimeException, so its callers need no try block.
	 */
	T transformChecked(E input) throws X;
}
