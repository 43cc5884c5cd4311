package org.dordanex.sql.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.dordanex.sql.model.graph.DBPathBuilder;
import org.dordanex.sql.model.graph.FKPath;
import org.dordanex.sql.model.graph.IPath;
import org.dordanex.sql.model.graph.IStep;
import org.dordanex.utils.CollectionUtils;

/**
 * Internal class: see {@link IPath}.
 */
@Immutable
public final class RowPath extends IPath<RowPath> {

	public static RowPath create(final DBPathBuilder pathBuilder) {
		// A builder holding only graph steps must produce its path through build(), not as a
		// RowPath.
		if (pathBuilder.isOnlyGraphStep()) {
			throw new IllegalArgumentException("Should call build()");
		}

		return new RowPath(CollectionUtils.toImmutableList(pathBuilder.getTables()), 
				CollectionUtils.toImmutableList(pathBuilder.getSteps()));
	}

	public static final IPath<?> cat(final IPath<?> o1, final IPath<?> o2) {
		// Concatenation with an FKPath is delegated to o1's own append.
		if (o2 instanceof FKPath) {
			return o1.append((FKPath) o2);
		}

		/*
		 * Valid if the last table in o1 == first table in o2
		 */
		o1.check(o2.getFirst());

		final int l1 = o1.length();
		final int l2 = o2.length();

		// An empty side is returned as is rather than copied. The check above has already matched
		// the shared table.
		if (l1 == 0) {
			return o2;
		}

		if (l2 == 0) {
			return o1;
		}

		return create(o1, o2);
	}

	private final static RowPath create(final IPath<?> o1, final IPath<?> o2) {
		final int newLength = o1.length() + o2.length();
		final List<SQLTable> tables = new ArrayList<SQLTable>(newLength);
		// the last table of o1 is the first table of o2, so it is added only once
		tables.addAll(o1.getTables().subList(0, o1.length()));
		tables.addAll(o2.getTables());
		final List<IStep> steps = new ArrayList<IStep>(o1.length()
				+ o2.length());

		steps.addAll(o1.getSteps());
		steps.addAll(o2.getSteps());

		return new RowPath(Collections.unmodifiableList(tables), Collections
				.unmodifiableList(steps));
	}

	/** Joins contained in this path */
	private final List<IStep> steps;

	RowPath(final List<SQLTable> tables, final List<IStep> steps) {
		super(tables);
		this.steps = steps;

		// A RowPath always has at least one step, and its table list is exactly one longer than
		// its step list.
		assert length() > 0 : "Should be a Path";
		assert tables.size() == steps.size() + 1 : "Size mismatch";
	}

	public RowPath(final RowJoinStep step) {
		super(step);
		steps = Collections.singletonList(step);
	}

	@Override
	public RowPath append(final FKPath path) {
		/*
		 * The last table of this path must be the first table of the given
		 * path
		 */
		check(path.getFirst());

		final int l = path.length();

		if (l == 0) {
			return this;
		}

		return create(this, path);
	}

	@Override
	protected IPath<?> _subPath(final int fromIndex, final int toIndex) {
		final List<IStep> subSteps = steps.subList(fromIndex, toIndex);
		assert !subSteps.isEmpty() : "Public methods should have handled these paramaters : " 
				+ fromIndex  + " and " + toIndex;

		// A sub-range made only of graph steps is rebuilt through PathBuilder, so it never becomes
		// a RowPath holding graph steps alone.
		boolean isGraphPath = true;
		for (final IStep s : subSteps) {
			if (!DBPathBuilder.isGraphStep(s)) {
				isGraphPath = false;
				break;
			}
		}
		if (isGraphPath) {
			return new DBPathBuilder(subSteps.get(0).getFrom()).addSteps(subSteps)
					.buildIPath();
		}

		// Tables outnumber steps by one, so the table range ends at toIndex + 1. For example,
		// steps 1 to 3 span tables 1 to 3 inclusive.
		return new RowPath(getTables().subList(fromIndex, toIndex + 1), subSteps);
	}

	@Override
	public RowPath reverse() {
		final int l = length();

		if (l == 0) {
			return this;
		}

		final List<IStep> steps = new ArrayList<IStep>(l);
		final List<SQLTable> tables = new ArrayList<SQLTable>(l);

		// Create list of reversed steps
		for (int i = l - 1; i >= 0; --i) {
			final IStep step = getStep(i);
			steps.add(step.reverse());
			tables.add(step.getTo());
		}

		tables.add(getFirst());

		return new RowPath(Collections.unmodifiableList(tables), Collections.unmodifiableList(steps));
	}

	@Override
	public List<? extends IStep> getSteps() {
		return steps;
	}
}
