/*
 * Resolves a record path against the database. Starting from a record IO, each record step is
 * turned into an SQL step by the IO reached so far, so the target of each step is the source of
 * the next. From these steps it derives the foreign-key table path, separates a trailing column
 * step into its fields, walks rows along the path, and cuts sub-paths that share the step list.
 */
package org.dordanex.sql.element.record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.dordanex.record.path.RecordPath;
import org.dordanex.record.path.RecordStep;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.graph.DBPathBuilder;
import org.dordanex.sql.model.graph.FKPath;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ExceptionUtils;
import org.dordanex.utils.Tuple2;

/**
 * A sequence of IO in a database.
 * @see RecordPath
 * 
 */
public class RecordPathSQL {
    private final RecordPath path;
    private final RecordIOSQL start;
    private final List<RecordStepSQL> steps;

    RecordPathSQL(RecordIOSQL start, RecordPath path) {
        this.start = Objects.requireNonNull(start, "Missing start");
        this.path = Objects.requireNonNull(path, "Missing path");
        final List<RecordStepSQL> mutable = new ArrayList<>(path.length());
        RecordIOSQL current = start;
        for (final RecordStep recordStep : path.getSteps()) {
            // The current IO creates each step, and that step's target becomes the IO for the next
            // step.
            final RecordStepSQL stepSQL = current.createStepSQL(recordStep);
            mutable.add(stepSQL);
            current = stepSQL.getTarget();
        }
        this.steps = Collections.unmodifiableList(mutable);
    }

    /**
     * Used by subPath with a step list that already matches start and path; nothing is checked or
     * copied.
     */
    private RecordPathSQL(final RecordIOSQL start, final RecordPath path, final List<RecordStepSQL> steps) {
        super();
        this.start = start;
        this.path = path;
        this.steps = steps;
    }

    public final RecordIOSQL getStart() {
        return this.start;
    }

    public final RecordIOSQL getEnd() {
        return this.getRecordIO(this.length());
    }

    public final RecordIOSQL getRecordIO(final int index) {
        // Index i is the IO reached after i steps: 0 gives the start, and length() gives the end.
        return index == 0 ? this.getStart() : this.getStep(index - 1).getTarget();
    }

    public RecordPath getRecordPath() {
        return this.path;
    }

    public final List<RecordStepSQL> getSteps() {
        return this.steps;
    }

    public final int length() {
        return this.steps.size();
    }

    public final RecordStepSQL getLastStep() {
        return this.getStep(-1);
    }

    public final RecordStepSQL getStep(final int index) {
        // getLastStep relies on this lookup accepting -1 as the last index.
        return this.steps.get(CollectionUtils.getValidIndex(this.steps, index));
    }

    public final RecordPathSQL subPath(final int from) {
        return this.subPath(from, this.length());
    }

    public final RecordPathSQL subPath(final int from, final int to) {
        final int length = this.length();
        // The whole range returns this instance. Otherwise the steps are a view of this path's
        // list, and the start is the IO reached after from steps. For example, subPath(1, 3) of a
        // 4-step path starts at getRecordIO(1) and keeps steps 1 and 2.
        if (from == 0 && to == length) {
            return this;
        } else {
            final List<RecordStepSQL> subList = this.steps.subList(from, to);
            return new RecordPathSQL(this.getRecordIO(from), this.path.subPath(from, to), subList);
        }
    }

    public final RecordPathSQL minusLast() {
        return this.subPath(0, this.length() - 1);
    }

    public final FKPath createTablePath() {
        final DBPathBuilder builder = new DBPathBuilder(this.getStart().getElement().getTable());
        for (final RecordStepSQL step : this.getSteps()) {
            // Every step must follow a link, because a plain column step cannot be part of a table
            // path.
            if (!step.getItem().hasLink()) {
                throw new IllegalStateException("No link in " + step);
            }
            final FKPath itemPath = step.getItem().getLink().getPath();
            // A referent step walks the item's link backwards, so its path is reversed before
            // being appended.
            builder.append(step.getRecordStep().isReferent() ? itemPath.reverse() : itemPath);
        }
        return builder.build();
    }

    public final Tuple2<FKPath, Set<SQLField>> getTablePathAndFields() {
        final RecordStepSQL lastStep = this.getLastStep();
        final RecordPathSQL noFieldPath;
        final Set<SQLField> fields;
        // If the last step follows a link, the whole path maps to tables and fields is null.
        // Otherwise the last step is a column item whose paths are cast to SQLField and returned
        // along with the path that omits that step.
        if (lastStep.getItem().hasLink()) {
            noFieldPath = this;
            fields = null;
        } else {
            noFieldPath = this.minusLast();
            fields = lastStep.getItem().getPaths().stream().map(SQLField.class::cast).collect(Collectors.toSet());
        }
        return Tuple2.create(noFieldPath.createTablePath(), fields);
    }

    /**
     * Traverse along this path.
     * @param row a row belonging to the {@link #getStart() start}.
     * @return a row belonging to the {@link #getEnd() end}.
     */
    public final SQLRowValues getDistant(SQLRowValues row) {
        // The row must belong to the start table, and each step then replaces it with the row on
        // the other side.
        ExceptionUtils.requireSame(this.getStart().getElement().getTable(), row.getTable(), "Table mismatch");
        for (final RecordStepSQL step : this.getSteps()) {
            row = step.getOpposite(row);
        }
        return row;
    }

    @Override
    public int hashCode() {
        // The record path is left out of equality and hashing; only start and steps are compared.
        return Objects.hash(this.start, this.steps);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RecordPathSQL other = (RecordPathSQL) obj;
        if (this.start.equals(other.start) && this.steps.equals(other.steps))
            return true;
        return false;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + this.getRecordPath().asString();
    }
}
