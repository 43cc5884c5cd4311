/*
 * Identity conversion for String values, held as one stateless shared instance; toString casts, so
 * a non-string throws ClassCastException.
 */
package org.dordanex.utils.io.string;

public class StringStringIO implements StringIO {

	private static final StringStringIO INSTANCE=new StringStringIO();

	public static StringStringIO getInstance() {
		return INSTANCE;
	}

	private StringStringIO() {
	}

	@Override
	public final String toString(Object o) {
		return (String)o;
	}

	@Override
	public final Object fromString(String s) {
		return s;
	}

}
