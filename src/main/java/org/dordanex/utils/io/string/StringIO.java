/*
 * Contract for writing a value as text and reading it back.
 */
package org.dordanex.utils.io.string;

public interface StringIO {

	public String toString(Object o);

	public abstract Object fromString(String s);

}
