package org.dordanex.utils.cc;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.dordanex.utils.TypeToken;

/**
 * Value containing type information, useful when generics are involved. The actual type of the value will be checked
 * when trying to access the value : this allows for the retrieval of values containing type arguments, that we can't
 * do when using raw {@link Object} instances, for example when we need arguments of type {@link Collection}.
 * 
 */
@Immutable
public abstract class ReifiedTypeValue {
	/**
	 * Builds a container with information about the type of a given value.
	 * 
	 * @param val
	 *            The value to store
	 * @param cl
	 *            The class of the stored value
	 * @return A container holding the specified value
	 */
	public static final <T> GenericValue create(T val, Class<T> cl) {
		return new GenericValue(val, cl);
	}

	/**
	 * @see #create(Object, Class)
	 */
	public static final <K, V> MapValue createMap(Map<K, V> val, Class<K> keyClass, Class<V> valueClass) {
		return new MapValue(val, keyClass, valueClass);
	}

	/**
	 * @see #create(Object, Class)
	 */
	public static final <T> CollectionValue createCollection(Collection<T> val, Class<T> cl) {
		return new CollectionValue(val, cl);
	}

	/**
	 * Similar to {@link #create(Object, Class)} except that we can pass more complex Java types with the
	 * {@link TypeToken} class.<br>
	 * This behaves like calling the {@link TypeTokenValue} constructor, except when the type is simple enough to be
	 * represented by a {@link GenericValue}, {@link CollectionValue} or {@link MapValue} : in that case an
	 * {@link IllegalArgumentException} is thrown, telling which factory method should have been used.
	 * 
	 * @param val
	 *            The value to store
	 * @param tt
	 *            The type of the stored value
	 * @return A {@link TypeTokenValue} holding the specified value
	 * @throws IllegalArgumentException
	 *             if the type could have been simplified
	 */
	public static final <T> TypeTokenValue create(T val, TypeToken<T> tt) {
		try {
			// normalize() returns a TypeTokenValue only when the type cannot be reduced to a plain
			// class, a collection of one class or a map of two classes, so a ClassCastException
			// here means a simpler factory applied.
			return (TypeTokenValue) normalize(val, tt);
		} catch (ClassCastException e) {
			// The message names the factory that fits the value's runtime kind: collections are
			// checked before maps, and anything else falls back to create().
			if (val instanceof Collection) {
				throw new IllegalArgumentException(
						"Should have used createCollection() or called TypeTokenValue constructor directly.", e);
			} else if (val instanceof Map) {
				throw new IllegalArgumentException("Should have used createMap() or called TypeTokenValue constructor directly.",
						e);
			} else {
				throw new IllegalArgumentException("Should have used create() or called TypeTokenValue constructor directly.", e);
			}
		}
	}

	/**
	 * If we can find the types of the {@link Collection} or {@link Map} elements, we can return a value wrapper more
	 * adapted to what the passed {@link TypeToken} represents.
	 */
	public static final <T> ReifiedTypeValue normalize(T val, TypeToken<T> tt) {
		// If the passed type is a simple Class, then we don't need a TypeTokenValue
		if (tt.getType() instanceof Class<?>) {
			// A TypeToken over a raw class, such as TypeToken<String>, carries no type arguments,
			// so a GenericValue holds the same information.
			return create(val, (Class<T>) tt.getType());
		}

		// Else maybe we can find the real elements types if the passed type is a Collection or a Map
		if (tt.getType() instanceof ParameterizedType) {
			ParameterizedType parameterizedType = (ParameterizedType) tt.getType();
			// getRawType() is cast to Class, so a parameterized type whose raw type is not a Class
			// would throw ClassCastException here.
			Class<?> cl = (Class<?>) parameterizedType.getRawType();

			if (Collection.class.isAssignableFrom(cl)) {
				// Only an element type that is a plain Class is kept; for List<List<String>> the
				// argument is itself parameterized, so the code falls through to TypeTokenValue.
				Type actualTypeArg = parameterizedType.getActualTypeArguments()[0];
				if (actualTypeArg instanceof Class<?>) {
					return createCollection((Collection<T>) val, (Class<T>) actualTypeArg);
				}
			}

			// This is not an else branch, so a raw type that is both a Collection and a Map is
			// tried as a Collection first and as a Map only if that step returned nothing.
			if (Map.class.isAssignableFrom(cl)) {
				Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
				Type actualTypeArg1 = actualTypeArguments[0];
				Type actualTypeArg2 = actualTypeArguments[1];
				// Both key and value arguments must be plain classes; Map<String, List<Integer>>
				// keeps its TypeTokenValue.
				if (actualTypeArg1 instanceof Class<?> && actualTypeArg2 instanceof Class<?>) {
					return createMap((Map<T, T>) val, (Class<T>) actualTypeArg1, (Class<T>) actualTypeArg2);
				}
			}
		}

		// Else we were unable to simplify the value : keep the TypeTokenValue
		return new TypeTokenValue(val, tt);
	}

	/**
	 * When we pass the {@link Class} of the elements of a {@link Collection}.<br>
	 * The class contains the wrapped collection through {@link #getValue()} and the type of the elements through
	 * {@link #getCollectionClass()}.
	 * 
	 */
	public static final class CollectionValue extends ReifiedTypeValue {
		private final Class<?> collectionClass;

		<T> CollectionValue(Collection<T> val, Class<T> cl) {
			super(val);
			this.collectionClass = Objects.requireNonNull(cl);
		}

		public final Class<?> getCollectionClass() {
			return collectionClass;
		}

		public final <T> Collection<T> get(Class<T> collectionClass) throws ClassCastException {
			// The element class must match exactly; a subclass or superclass of the stored element
			// type is rejected even when assignable.
			if (!this.collectionClass.equals(collectionClass)) {
				throw new ClassCastException("Wasn't created with the passed type : " + collectionClass + " != " + this.collectionClass);
			}

			// Unchecked cast, the element type was checked above
			return (Collection<T>) getValue();
		}

		public final <T> List<T> getList(Class<T> collectionClass) throws ClassCastException {
			// The element type is checked, but the collection kind is not: a Set stored here makes
			// getList() throw ClassCastException at this cast.
			return (List<T>) get(collectionClass);
		}

		public final <T> Set<T> getSet(Class<T> collectionClass) throws ClassCastException {
			return (Set<T>) get(collectionClass);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + Objects.hash(collectionClass);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			// The base equals() already rejects null and differing classes, so the checks after it
			// cannot fail on null.
			if (!super.equals(obj)) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			CollectionValue other = (CollectionValue) obj;
			// Class objects are compared by identity, so the same class name loaded by two class
			// loaders counts as different.
			if (this.collectionClass == other.collectionClass) {
				return true;
			}
			return false;
		}
	}

	/**
	 * When we pass the {@link Class} of the keys and of the values of a {@link Map}.<br>
	 * The class contains the wrapped map through {@link #getValue()} and the types of its element through
	 * {@link #getKeyClass()} and {@link #getValueClass()}.
	 * 
	 */
	public static final class MapValue extends ReifiedTypeValue {
		private final Class<?> keyClass;
		private final Class<?> valueClass;

		<K, V> MapValue(Map<K, V> val, Class<K> keyClass, Class<V> valueClass) {
			super(val);
			this.keyClass = Objects.requireNonNull(keyClass);
			this.valueClass = Objects.requireNonNull(valueClass);
		}

		public final Class<?> getKeyClass() {
			return keyClass;
		}

		public final Class<?> getValueClass() {
			return valueClass;
		}

		public final <K, V> Map<K, V> get(Class<K> keyClass, Class<V> valueClass) throws ClassCastException {
			// Key and value classes must both match exactly, in the same style as the collection
			// check.
			if (!this.keyClass.equals(keyClass) || !this.valueClass.equals(valueClass)) {
				throw new ClassCastException("Wasn't created with the passed types : {" + keyClass + ", " + valueClass + "} != {"
						+ this.keyClass + ", " + this.valueClass + "}");
			}

			// Unchecked cast, the key and value types were checked above
			return (Map<K, V>) getValue();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + Objects.hash(keyClass, valueClass);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!super.equals(obj)) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			MapValue other = (MapValue) obj;
			if (this.keyClass == other.keyClass && this.valueClass == other.valueClass) {
				return true;
			}
			return false;
		}
	}

	/**
	 * When we pass a simple {@link Class} in the constructor.<br>
	 * This allows for runtime type validation while having a bit more typesafety than with a simple {@link Object}.
	 * 
	 */
	public static final class GenericValue extends ReifiedTypeValue {
		private final Class<?> cl;

		<T> GenericValue(Object key, Class<T> cl) {
			super(key);
			this.cl = Objects.requireNonNull(cl);
		}

		/**
		 * @return The runtime type of the internal stored value
		 * @see #getValue()
		 */
		public final Class<?> getValueClass() {
			return cl;
		}

		/**
		 * Same as {@link #castAs(Class)}.
		 * 
		 * @param cl
		 *            Requested type of the internal stored value
		 * @return The internal value, cast as the given type
		 * @throws NullPointerException
		 *             if cl is {@code null}
		 * @throws ClassCastException
		 *             if the given class doesn't match the real one
		 */
		public final <T> T get(Class<T> cl) throws ClassCastException {
			return castAs(cl);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + Objects.hash(cl);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!super.equals(obj)) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			GenericValue other = (GenericValue) obj;
			if (this.cl == other.cl) {
				return true;
			}
			return false;
		}
	}

	/**
	 * When we pass a {@link TypeToken} into a constructor of the containing class.<br>
	 * This adds the possibility of having more information related to the used generic types.
	 * 
	 */
	public static final class TypeTokenValue extends ReifiedTypeValue {
		private final TypeToken<?> typeToken;

		public <T> TypeTokenValue(T val, TypeToken<T> cl) {
			super(val);
			this.typeToken = Objects.requireNonNull(cl);
		}

		public final TypeToken<?> getTypeToken() {
			return this.typeToken;
		}

		public final <T> T get(TypeToken<T> wantedType) throws ClassCastException {
			// The match relies on TypeToken.equals(), so the requested token must describe the
			// same generic type, not just the same raw class.
			if (!this.typeToken.equals(wantedType)) {
				throw new ClassCastException("Wasn't created with the passed type : " + wantedType + " != " + this.typeToken);
			}

			// Unchecked cast, the type was checked above
			return (T) getValue();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + Objects.hash(typeToken);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!super.equals(obj)) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			TypeTokenValue other = (TypeTokenValue) obj;
			return this.typeToken.equals(other.typeToken);
		}
	}

	private final Object value;

	/**
	 * The private constructor limits subclasses to the nested classes declared in this file.
	 */
	private ReifiedTypeValue(Object value) {
		this.value = value;
	}

	/**
	 * @return The internal contained value
	 * @see #castAs(Class)
	 */
	public final Object getValue() {
		return value;
	}

	/**
	 * Cast as the given class.
	 * 
	 * @param wantedType
	 *            Requested type of the internal stored value
	 * @return The internal value, cast as the given type
	 * @throws NullPointerException
	 *             if wantedType is {@code null}
	 * @throws ClassCastException
	 *             if the given class doesn't match the real one
	 */
	public final <T> T castAs(Class<T> wantedType) throws ClassCastException {
		// Class.cast() accepts subclasses and passes a null value for any type, unlike the
		// exact-match get() methods of the subclasses.
		return wantedType.cast(getValue());
	}

	@Override
	public int hashCode() {
		// Hashing uses the stored value, so a mutable collection or map that changes after it is
		// wrapped also changes this hash.
		return Objects.hash(value);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ReifiedTypeValue other = (ReifiedTypeValue) obj;
		return Objects.equals(value, other.value);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " for " + getValue();
	}
}
