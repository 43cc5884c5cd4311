package org.dordanex.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Helpers for collections and maps.
 */
public class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * @return an unmodifiable copy of <code>c</code> (<code>null</code> elements allowed).
	 */
	public static <T> List<T> toImmutableList(Collection<? extends T> c) {
		// The copy keeps null elements, and later changes to c don't show in the result.
		return Collections.unmodifiableList(new ArrayList<T>(c));
	}

	/**
	 * @return an unmodifiable copy of <code>a</code>.
	 */
	@SafeVarargs
	public static <T> List<T> toImmutableList(T... a) {
		// The array is copied, so later writes into a don't show in the result.
		return toImmutableList(Arrays.asList(a));
	}

	/**
	 * @return an unmodifiable copy of <code>c</code>, keeping its iteration order.
	 */
	public static <T> Set<T> toImmutableSet(Collection<? extends T> c) {
		// Elements equal to an earlier one are dropped, and the first occurrence keeps its place.
		return Collections.unmodifiableSet(new LinkedHashSet<T>(c));
	}

	/**
	 * @return an unmodifiable copy of <code>m</code>, keeping its iteration order.
	 */
	public static <K, V> Map<K, V> toImmutableMap(Map<? extends K, ? extends V> m) {
		return Collections.unmodifiableMap(new LinkedHashMap<K, V>(m));
	}

	/**
	 * Check that every element is an instance of <code>c</code>.
	 * 
	 * @return <code>l</code> itself, not a copy.
	 * @throws ClassCastException if an element isn't <code>null</code> nor an instance of
	 *         <code>c</code>.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> castList(List<?> l, Class<T> c) {
		// Every element is checked before the list is returned. A null passes Class.cast. Elements
		// added to l afterwards are not checked.
		for (final Object o : l)
			c.cast(o);
		return (List<T>)l;
	}

	/**
	 * @return the {@link String#valueOf(Object) strings} of the elements separated by
	 *         <code>sep</code>.
	 */
	public static String join(Collection<?> c, String sep) {
		return join(c, sep, String::valueOf);
	}

	/**
	 * @return the strings that <code>tf</code> makes of the elements, separated by
	 *         <code>sep</code>.
	 */
	public static <T> String join(Collection<? extends T> c, String sep, Function<? super T, ?> tf) {
		final StringBuilder sb=new StringBuilder();
		// The separator goes only between elements, so [a, b] gives "a,b" and an empty collection
		// gives "".
		for (final Iterator<? extends T> iter=c.iterator(); iter.hasNext();) {
			sb.append(tf.apply(iter.next()));
			if (iter.hasNext())
				sb.append(sep);
		}
		return sb.toString();
	}

	/**
	 * Put the entries of <code>m</code> with keys and values swapped into <code>dest</code>; of
	 * values present more than once, the last key wins.
	 * 
	 * @return <code>dest</code>.
	 */
	public static <K, V, M extends Map<? super V, ? super K>> M invertMap(M dest, Map<? extends K, ? extends V> m) {
		// Entries are taken in m's iteration order, which decides which key wins for a repeated
		// value.
		for (final Map.Entry<? extends K, ? extends V> e : m.entrySet())
			dest.put(e.getValue(), e.getKey());
		return dest;
	}

	/**
	 * Map each element of <code>c</code> from its key.
	 * 
	 * @return a new map, in the order of <code>c</code>.
	 * @throws IllegalArgumentException if two elements have the same key.
	 */
	public static <K, V> Map<K, V> index(Collection<? extends V> c, Function<? super V, ? extends K> keyF) {
		// A LinkedHashMap keeps the elements in the order of c.
		return index(c, keyF, new LinkedHashMap<K, V>());
	}

	/**
	 * Put each element of <code>c</code> into <code>res</code> under its key.
	 * 
	 * @return <code>res</code>.
	 * @throws IllegalArgumentException if a key is already in <code>res</code>.
	 */
	public static <K, V, M extends Map<? super K, ? super V>> M index(Collection<? extends V> c, Function<? super V, ? extends K> keyF, M res) {
		for (final V v : c) {
			final K k = keyF.apply(v);
			// containsKey also catches a key already mapped to null, which put's return value
			// can't tell apart. On a duplicate, the elements before it are already in res.
			if (res.containsKey(k))
				throw new IllegalArgumentException("Duplicate key : " + k);
			res.put(k, v);
		}
		return res;
	}

	/**
	 * @return a new list with the elements of <code>l1</code> then those of <code>l2</code>.
	 */
	public static <T> List<T> cat(List<? extends T> l1, List<? extends T> l2) {
		// The list is sized once for both inputs, so adding never grows it.
		final List<T> res=new ArrayList<>(l1.size()+l2.size());
		res.addAll(l1);
		res.addAll(l2);
		return res;
	}

	/**
	 * @return the only element of <code>c</code>, <code>null</code> if it hasn't exactly one.
	 */
	public static <T> T getSole(Collection<T> c) {
		// The result is also null when the only element is itself null.
		return c.size()==1?c.iterator().next():null;
	}

	/**
	 * @return the only element of <code>c</code>.
	 * @throws IllegalStateException if <code>c</code> hasn't exactly one element.
	 */
	public static <T> T getSoleOrThrow(Collection<T> c) {
		if (c.size()!=1)
			throw new IllegalStateException("Not one element : "+c);
		return c.iterator().next();
	}

	/**
	 * @param index an index, negative ones count from the end (-1 is the last element).
	 * @return the matching index from the start.
	 * @throws IndexOutOfBoundsException if there's no such element.
	 */
	public static int getValidIndex(Collection<?> c, int index) {
		// With size 5, index -1 gives 4 and -5 gives 0, while -6 gives -1 and throws.
		final int res=index<0?c.size()+index:index;
		if (res<0||res>=c.size())
			throw new IndexOutOfBoundsException("Index "+index+" for size "+c.size());
		return res;
	}

	/**
	 * @param index an index, negative ones count from the end (-1 is the last element).
	 * @return the element at <code>index</code> in the iteration order of <code>c</code>.
	 */
	public static <T> T get(Collection<T> c, int index) {
		final int i=getValidIndex(c, index);
		// Lists are read by index. Other collections are walked i steps from the start.
		if (c instanceof List)
			return ((List<T>)c).get(i);
		final Iterator<T> iter=c.iterator();
		for (int j=0; j<i; j++)
			iter.next();
		return iter.next();
	}

	/**
	 * @return whether <code>c</code> holds <code>o</code> itself (not just an equal object).
	 */
	public static boolean identityContains(Collection<?> c, Object o) {
		for (final Object e : c) {
			if (e==o)
				return true;
		}
		return false;
	}

	/**
	 * @return the elements of <code>c1</code> that <code>c2</code> doesn't contain.
	 */
	public static <T> Set<T> subtract(Collection<T> c1, Collection<?> c2) {
		// The copy keeps c1's order and drops c1's duplicates. Equality decides which elements are
		// removed.
		final Set<T> res=new LinkedHashSet<>(c1);
		res.removeAll(c2);
		return res;
	}

	/**
	 * @return the elements of <code>c1</code> that <code>c2</code> contains.
	 */
	public static <T> Set<T> intersection(Collection<T> c1, Collection<?> c2) {
		final Set<T> res=new LinkedHashSet<>(c1);
		res.retainAll(c2);
		return res;
	}

	/**
	 * @return a new modifiable set of the elements.
	 */
	@SafeVarargs
	public static <T> Set<T> setOf(T... elements) {
		// The set is modifiable, unlike the toImmutable methods.
		return new LinkedHashSet<>(Arrays.asList(elements));
	}

	/**
	 * @return a map that holds <code>expectedSize</code> entries without rehashing.
	 */
	public static <K, V> HashMap<K, V> newHashMap(int expectedSize) {
		return new HashMap<>(capacity(expectedSize));
	}

	public static <K, V> LinkedHashMap<K, V> newLinkedHashMap(int expectedSize) {
		return new LinkedHashMap<>(capacity(expectedSize));
	}

	public static <T> HashSet<T> newHashSet(int expectedSize) {
		return new HashSet<>(capacity(expectedSize));
	}

	private static int capacity(int expectedSize) {
		// 0.75 is the default load factor. For example, 12 gives (int)16.0+1 = 17, so 12 entries
		// stay under the resize threshold.
		return (int)(expectedSize/0.75f)+1;
	}

	/**
	 * Transforms the items of a collection.
	 * 
	 * @param c the items.
	 * @param f the transformation.
	 * @param res where to add the transformed items.
	 * @return <code>res</code>.
	 */
	public static <T, U, C extends Collection<? super U>> C transform(Collection<? extends T> c, Function<? super T, ? extends U> f, C res) {
		// Results are added in c's iteration order, and null results are kept when res takes them.
		for (final T o : c)
			res.add(f.apply(o));
		return res;
	}
}
