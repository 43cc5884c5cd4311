package org.dordanex.utils.cc;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Function;

/**
 * A view of a {@link Set} whose elements are converted with the given functions;
 * <code>invTransf</code> must undo <code>transf</code>.
 * 
 * @param <E> The element type of the wrapped Set.
 * @param <T> The element type of this view.
 */
public class TransformedSet<E, T> extends AbstractSet<T> {
	private final Set<E> set;
	private final Function<? super E, ? extends T> transf;
	private final Function<? super T, ? extends E> invTransf;

	/**
	 * Nothing is copied. This is a live view, so changes through either side are seen by the
	 * other.
	 */
	public TransformedSet(Set<E> set, Function<? super E, ? extends T> transf, Function<? super T, ? extends E> invTransf) {
		this.set=set;
		this.transf=transf;
		this.invTransf=invTransf;
	}

	@Override
	public final int size() {
		// This equals the view's size only if transf maps distinct elements to distinct results;
		// otherwise iteration shows duplicates.
		return this.set.size();
	}

	@Override
	public final void clear() {
		this.set.clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public final boolean contains(Object o) {
		// The cast is erased, so an argument of another type reaches invTransf unchecked and may
		// throw there instead of returning false.
		return this.set.contains(this.invTransf.apply((T)o));
	}

	@Override
	public final boolean add(T e) {
		return this.set.add(this.invTransf.apply(e));
	}

	@SuppressWarnings("unchecked")
	@Override
	public final boolean remove(Object o) {
		return this.set.remove(this.invTransf.apply((T)o));
	}

	@Override
	public final Iterator<T> iterator() {
		final Iterator<E> iter=this.set.iterator();
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return iter.hasNext();
			}

			@Override
			public T next() {
				// transf runs again at every next(), so each iteration builds fresh results.
				return TransformedSet.this.transf.apply(iter.next());
			}

			@Override
			public void remove() {
				// Removal goes straight to the wrapped set's iterator.
				iter.remove();
			}
		};
	}
}
