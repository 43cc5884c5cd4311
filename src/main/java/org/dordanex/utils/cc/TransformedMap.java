/*
 * Presents a wrapped map under a second key type by holding a reference to it, not a copy: keys
 * leaving the map pass through transf, keys coming in pass through invTransf, and values are
 * passed through unchanged. Clearing, putting, removing and setting entry values all act on the
 * wrapped map. The key and entry sets are TransformedSet views built from the same two functions.
 * Lookups rely on invTransf undoing transf.
 */
package org.dordanex.utils.cc;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A view of a {@link Map} whose keys are converted with the given functions.
 * 
 * 
 * @param <K>
 *            The key type of the wrapped Map.
 * @param <KT>
 *            The key type of this view.
 * @param <V>
 *            The value type of the wrapped Map.
 */
public class TransformedMap<K, KT, V> extends AbstractMap<KT, V> {
	private final Map<K, V> map;
	private final Function<? super K, ? extends KT> transf;
	private final Function<? super KT, ? extends K> invTransf;

	public TransformedMap(Map<K, V> map, Function<? super K, ? extends KT> transf, Function<? super KT, ? extends K> invTransf) {
		this.map = map;
		this.transf = transf;
		this.invTransf = invTransf;
	}

	@Override
	public final void clear() {
		map.clear();
	}

	@Override
	public final boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public final int size() {
		return map.size();
	}

	@Override
	public final boolean containsKey(Object key) {
		// The cast is unchecked, so a key of another type reaches invTransf unchanged; with transf
		// uppercasing and invTransf lowercasing, containsKey("A") looks up "a".
		return map.containsKey(invTransf.apply((KT) key));
	}

	@Override
	public final V get(Object key) {
		return map.get(invTransf.apply((KT) key));
	}

	@Override
	public final V remove(Object key) {
		return map.remove(invTransf.apply((KT) key));
	}

	@Override
	public final Set<KT> keySet() {
		return new TransformedSet<>(map.keySet(), transf, invTransf);
	}

	@Override
	public final Collection<V> values() {
		return map.values();
	}

	@Override
	public final boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	@Override
	public Set<Map.Entry<KT, V>> entrySet() {
		// Each entry converts its key on every getKey call, and setValue writes into the wrapped
		// entry.
		return new TransformedSet<Entry<K, V>, Entry<KT, V>>(map.entrySet(), new Function<Entry<K, V>, Entry<KT, V>>() {
			@Override
			public Entry<KT, V> apply(Entry<K, V> input) {
				return new Map.Entry<KT, V>() {
					@Override
					public final KT getKey() {
						return transf.apply(input.getKey());
					}

					@Override
					public final V getValue() {
						return input.getValue();
					}

					@Override
					public final V setValue(V value) {
						return input.setValue(value);
					}
				};
			}
		}, new Function<Entry<KT, V>, Entry<K, V>>() {
			// The reverse direction rebuilds a wrapped-map entry by converting the view entry's
			// key with invTransf.
			@Override
			public Entry<K, V> apply(Entry<KT, V> input) {
				return new Map.Entry<K, V>() {
					@Override
					public final K getKey() {
						return invTransf.apply(input.getKey());
					}

					@Override
					public final V getValue() {
						return input.getValue();
					}

					@Override
					public final V setValue(V value) {
						return input.setValue(value);
					}
				};
			}
		});
	}

	@Override
	public final V put(KT key, V value) {
		// The key is stored in converted form, so the previous value returned is the one held
		// under invTransf(key).
		return map.put(invTransf.apply(key), value);
	}

}
