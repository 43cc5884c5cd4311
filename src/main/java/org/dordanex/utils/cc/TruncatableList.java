package org.dordanex.utils.cc;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Wraps a {@link List} of any type, but also tells whether it has been truncated to a limited amount of elements, or
 * not.
 * 
 */
public final class TruncatableList<T> {
	/**
	 * A single shared raw instance is returned for every element type; this works because the list
	 * is empty and unmodifiable.
	 */
	private static final TruncatableList EMPTY_LIST = new TruncatableList(Collections.emptyList(), false);

	/**
	 * @return An unmodifiable, not truncated, empty list.
	 */
	public static final <T> TruncatableList<T> empty() {
		return EMPTY_LIST;
	}

	/**
	 * Creates a {@link TruncatableList} by fixing the maximum amount of elements of the internal {@link List} instead
	 * of letting the caller check the truncated state himself.
	 * 
	 * @param l
	 *            The list to wrap
	 * @param maxCount
	 *            The maximum amount of elements, a negative value meaning no limit
	 * @return A {@link TruncatableList} holding at most {@code maxCount} elements of the given list
	 */
	public static final <T> TruncatableList<T> create(List<T> l, int maxCount) {
		// A negative maxCount means no limit, and a list that is exactly maxCount long is not
		// marked truncated, for example size 5 with maxCount 5.
		boolean truncated = maxCount >= 0 && l.size() > maxCount;
		// subList() is a view of the given list, so later structural changes to that list can
		// invalidate the result.
		return new TruncatableList<>(truncated ? l.subList(0, maxCount) : l, truncated);
	}

	private final List<T> list;
	private final boolean truncated;

	public TruncatableList(List<T> list, boolean truncated) {
		this.list = Objects.requireNonNull(list);
		this.truncated = truncated;
	}

	/**
	 * @return The possibly truncated internal {@link List}
	 */
	public final List<T> getList() {
		return list;
	}

	/**
	 * @return {@code true} if this object has been truncated
	 */
	public final boolean isTruncated() {
		return truncated;
	}

	/**
	 * Creates a {@link TruncatableList} by fixing the maximum amount of elements of the internal {@link List}.
	 * 
	 * @param maxCount
	 *            The maximum amount of elements
	 * @return A new truncated {@link TruncatableList} if the size of the internal {@link List} is greater than the
	 *         passed maximum count, {@code this} otherwise.
	 */
	public final TruncatableList<T> truncate(int maxCount) {
		// Unlike create(), a negative maxCount is not treated as no limit and makes subList()
		// throw; truncating an already truncated list leaves it marked truncated.
		if (this.getList().size() <= maxCount) {
			return this;
		}
		// The new instance is always flagged truncated, even if the original was not.
		return new TruncatableList<>(this.getList().subList(0, maxCount), true);
	}

	@Override
	public int hashCode() {
		return Objects.hash(list, truncated);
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
		TruncatableList<?> other = (TruncatableList<?>) obj;
		if (Objects.equals(this.list, other.list) && this.truncated == other.truncated) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + (isTruncated() ? " truncated : " : " not truncated : ") + getList();
	}
}
