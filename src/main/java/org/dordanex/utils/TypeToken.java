package org.dordanex.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type at run time: create an anonymous subclass, e.g.
 * <code>new TypeToken&lt;List&lt;String&gt;&gt;() {}</code>. Two tokens are equal if they
 * represent the same type.
 * 
 * @param <T> the represented type.
 */
public abstract class TypeToken<T> {

	private final Type type;

	protected TypeToken() {
		// For an anonymous subclass, this is TypeToken<X>, which carries the argument. A raw "new
		// TypeToken() {}" yields a plain Class and throws.
		final Type superclass=getClass().getGenericSuperclass();
		if (!(superclass instanceof ParameterizedType))
			throw new IllegalStateException("Missing type argument");
		// Only the first argument is read. For new TypeToken<List<String>>() {} this is
		// List<String>, itself a ParameterizedType.
		this.type=((ParameterizedType)superclass).getActualTypeArguments()[0];
	}

	public final Type getType() {
		return this.type;
	}

	@Override
	public final int hashCode() {
		return this.type.hashCode();
	}

	@Override
	public final boolean equals(Object obj) {
		return obj instanceof TypeToken&&this.type.equals(((TypeToken<?>)obj).type);
	}

	@Override
	public String toString() {
		return this.type.getTypeName();
	}
}
