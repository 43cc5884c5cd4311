package org.dordanex.utils.cc;

/**
 * Code run with an input, that may throw a checked exception.
 * 
 * @param <E> the input type.
 * @param <X> the exception type.
 */
@FunctionalInterface
public interface IExnClosure<E, X extends Exception> {

	/**
	 * Use RuntimeException for X when the code throws no checked exception.
	 */
	void executeChecked(E input) throws X;
}
