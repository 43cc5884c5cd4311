/*
 * Builds a path of table links step by step. It keeps two parallel lists: the tables list has one
 * more entry than the steps list, and each step runs from the table before it to the table after
 * it. A flag records whether every step is a graph Step, so that buildIPath returns an FKPath in
 * that case and a RowPath otherwise. Mutating methods change the builder in place and return it
 * for chaining.
 */
package org.dordanex.sql.model.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.dordanex.sql.model.RowJoinStep;
import org.dordanex.sql.model.RowPath;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ExceptionUtils;

/**
 * Constructor of path of table-links.
 */
public class DBPathBuilder extends AbstractDBPath<DBPathBuilder, DBPathBuilder> {

    /**
     * A null step is not an instance of Step, so it yields false.
     */
    public static final boolean isGraphStep(IStep step) {
        return step instanceof Step;
    }

	private final List<SQLTable> tables;
	private final List<IStep> steps;
    /**
     * Uses &=, so once a non-graph step is added the flag never returns to true.
     */
    private boolean onlyGraphStep;

    public DBPathBuilder(SQLTable start) {
		super();
		this.tables = new ArrayList<SQLTable>();
		this.steps = new ArrayList<IStep>();
		this.tables.add(start);
        // With no steps the path counts as graph-only, so build() gives an FKPath that holds the
        // single start table.
        this.onlyGraphStep = true;
	}

	public DBPathBuilder(IStep step) {
		super();
		this.tables = new ArrayList<SQLTable>();
		this.tables.add(step.getFrom());
		this.tables.add(step.getTo());
		this.steps = new ArrayList<IStep>();
		this.steps.add(step);
        this.onlyGraphStep = isGraphStep(step);
    }

	public DBPathBuilder(IPath<?> path) {
		super();
        this.tables = new ArrayList<SQLTable>(path.getTables());
        this.steps = new ArrayList<IStep>(path.getSteps());
        // The flag comes from the path's type, not from checking each step, so only an FKPath
        // source starts graph-only.
        this.onlyGraphStep = path instanceof FKPath;
    }

    public final boolean isOnlyGraphStep() {
        return onlyGraphStep;
    }

    /**
     * The cast to FKPath holds when isOnlyGraphStep() is true.
     */
    public final FKPath build() {
        return (FKPath) buildIPath();
    }

    public final IPath<?> buildIPath() {
        if (isOnlyGraphStep()) {
            // The flag guarantees that every element is a Step, so the casts below cannot fail.
            final List<Step> steps = new ArrayList<Step>(this.length());
            for (IStep s : this.steps)
                steps.add((Step) s);
            return new FKPath(CollectionUtils.toImmutableList(this.tables), Collections.unmodifiableList(steps));
        } else {
            return RowPath.create(this);
        }
    }

    @Override
	public List<SQLTable> getTables() {
		return Collections.unmodifiableList(this.tables);
	}


    @Override
    public final DBPathBuilder append(FKPath path) {
        return this.append((IPath<?>) path);
    }

    @Override
    public DBPathBuilder append(RowPath path) {
        return this.append((IPath<?>) path);
    }

	@Override
	public final DBPathBuilder append(IPath<?> path) {
		this.check(path.getFirst());
        // check still runs on an empty path, and the flag is left untouched.
        if (path.length() == 0)
            // ничего не добавилось
            return this;
        this.steps.addAll(path.getSteps());
		// Drops the appended path's first table, which is already this builder's last table. For
		// example, builder [A,B] plus path [B,C,D] gives [A,B,C,D].
		this.tables.addAll(path.getTables().subList(1, path.getTables().size()));
        this.onlyGraphStep &= path instanceof FKPath;
        return this;
	}

    @Override
    public final DBPathBuilder add(Step step) {
        return this.add((IStep) step);
    }

    @Override
    public final DBPathBuilder add(RowJoinStep step) {
        return this.add((IStep) step);
    }

    @Override
    public final DBPathBuilder add(IStep step) {
		this.check(step.getFrom());
		this.steps.add(step);
		this.tables.add(step.getTo());
        this.onlyGraphStep &= isGraphStep(step);
        return this;
	}

    public final DBPathBuilder addSteps(final List<? extends IStep> steps) {
        if (steps.isEmpty())
            // ничего не добавилось
            return this;
        // The whole input is checked before anything is stored, so if requireSame throws midway,
        // the builder stays unchanged.
        boolean passedWithOnlyGraphStep = true;
        SQLTable last = this.getLast();
        final List<SQLTable> tables = new ArrayList<SQLTable>(steps.size());
        for (IStep step : steps) {
            ExceptionUtils.requireSame(last, step.getFrom(), "Broken path");
            passedWithOnlyGraphStep &= isGraphStep(step);
            last = step.getTo();
            tables.add(last);
        }
        this.steps.addAll(steps);
        this.tables.addAll(tables);
        this.onlyGraphStep &= passedWithOnlyGraphStep;
        return this;
    }

    @Override
    public DBPathBuilder addTables(final List<String> names) {
        // Each addTable result is reused, following the chained return value.
        DBPathBuilder res = this;
        for (final String name : names)
            res = res.addTable(name);
        return res;
    }

    @Override
    public DBPathBuilder addForeignFields(final String... fieldsNames) {
        DBPathBuilder res = this;
        for (final String name : fieldsNames)
            res = res.addForeignField(name);
        return res;
    }

	@Override
	public final List<IStep> getSteps() {
		return Collections.unmodifiableList(this.steps);
	}

	@Override
	public final DBPathBuilder reverse() {
		// After both lists are reversed, each step is also reversed so its ends match the new
		// table order. For example, A-s1->B-s2->C becomes C-s2'->B-s1'->A.
		Collections.reverse(this.tables);
		Collections.reverse(this.steps);
		final ListIterator<IStep> iter = this.steps.listIterator();
		while (iter.hasNext()) {
			iter.set(iter.next().reverse());
		}
		return this;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + this.tables + "\n\tLinks:" + this.steps;
	}

}
