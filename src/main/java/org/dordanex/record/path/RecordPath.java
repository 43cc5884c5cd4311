package org.dordanex.record.path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.Immutable;

import org.dordanex.utils.CollectionUtils;

/**
 * Path to a (sub)value contained by a record
 * <p/>
 * A path is a list of steps. It can also be written as a single string where the steps are separated by an arrow, for example <code>my>path>to>value</code>.
 * <p/>
 * A step can contain an index (if the value at that step is an array type) with the syntax [n] (n being the index starting from 0). For example
 * <ul>
 * <li><code>my>path>to>value[1]</code> corresponds to the value number 1 in the array at <code>my>path>to>value</code></li>
 * <li><code>item[0]</code> corresponds to the value number 0 at root level</li>
 * </ul>
 * <p/>
 * Only the first step can name a spec, written between <code>&gt;</code> arrows before the item name (<code>&gt;spec&gt;item</code>). A referent step writes its item name between <code>&lt;</code> arrows, followed by its spec name (<code>&lt;item&lt;spec</code>).
 *
 * @see RecordStep
 */
@Immutable
public final class RecordPath {
    /**
     * The single shared empty path; built with safe=true because a list with no steps has nothing
     * for checkSpec to look at.
     */
    private static final RecordPath EMPTY = new RecordPath(Collections.emptyList(), true);

    /**
     * Return the single path that has no steps
     * <p>
     * It represents the entire record contents
     *
     * @return the empty path instance
     */
    public static RecordPath empty() {
        return EMPTY;
    }

    /**
     * Create a path from the specified steps
     *
     * @return an instance whose list of steps will conform to the one specified
     */
    public static RecordPath create(RecordStep... steps) {
        // No steps yields the shared empty instance rather than a new path.
        if (steps.length == 0) {
            return empty();
        }
        // safe=false, so a spec name on any non-referent step after the first is rejected.
        return new RecordPath(CollectionUtils.toImmutableList(steps), false);
    }

    /**
     * Create a record path from the specified string representation
     *
     * @param s a path string (non <code>null</code>)
     * @return a record path reflecting the string entirely
     */
    public static RecordPath fromString(String s) {
        // An empty string gives the empty path, matching asString, which writes "" for it.
        int length = s.length();
        if (length == 0) {
            return empty();
        }
        // The cursor is shared with RecordStep.fromString, which moves it past each step it
        // parses.
        AtomicInteger index = new AtomicInteger(0);
        List<RecordStep> steps = new ArrayList<>();
        boolean first = true;
        while (index.get() < length) {
            // A leading '>' on the first step is part of its ">spec>" prefix, so only later '>'
            // are treated as separators. '<' is never skipped because it opens a referent step.
            // For "a>b[1]", step "a" leaves the cursor on '>' at 1, the skip moves it to 2, and
            // "b[1]" is parsed next.
            if (!first) {
                if (s.charAt(index.get()) == '>') {
                    index.getAndIncrement();
                }
            }
            RecordStep step = RecordStep.fromString(s, index);
            steps.add(step);
            first = false;
        }
        // safe=false: parsed text may put a spec on a later step, which checkSpec rejects.
        return new RecordPath(Collections.unmodifiableList(steps), false);
    }

    /**
     * Referent steps always carry a spec and may appear anywhere; only non-referent steps with a
     * spec are refused, from position start on.
     */
    private static void checkSpec(List<RecordStep> steps, int start) {
        final int stop = steps.size();
        for (int i = start; i < stop; i++) {
            RecordStep step = steps.get(i);
            if (!step.isReferent() && step.getSpecName() != null) {
                throw new IllegalArgumentException("Only the first step can have a spec : " + step);
            }
        }
    }

    private final List<RecordStep> steps;

    /**
     * safe=true skips the spec check for callers that already ran it or only reuse steps of a
     * valid path.
     */
    private RecordPath(List<RecordStep> steps, boolean safe) {
        if (!safe) {
            checkSpec(steps, 1);
        }
        this.steps = steps;
    }

    /**
     * Return the detailed composition of paths
     * <p>
     * Each element returned corresponds to a step
     *
     * @return the contained steps
     */
    public final List<RecordStep> getSteps() {
        return steps;
    }

    /**
     * Return the depth of the path
     * <p>
     * Alias for the number of steps
     *
     * @return a non-negative number
     */
    public final int length() {
        return steps.size();
    }

    /**
     * Return the last step at the end of the path
     *
     * @return a step
     * @throws IndexOutOfBoundsException if the path is empty (has no steps)
     */
    public final RecordStep getLastStep() {
        return steps.get(steps.size() - 1);
    }

    /**
     * Return the path created from the step at the specified index to the end
     *
     * @param from index to be included (starting from 0)
     * @return a path (non <code>null</code>)
     */
    public final RecordPath subPath(int from) {
        return subPath(from, length());
    }

    /**
     * Return a path created from steps between the specified indices
     *
     * @param from index to be included (starting from 0)
     * @param to   index to be excluded
     * @return a path (non <code>null</code>)
     */
    public final RecordPath subPath(int from, int to) {
        // subList throws IndexOutOfBoundsException for bad bounds, and from == to gives the empty
        // path. No check is needed: every step after the new first already followed the first step
        // in this path.
        List<RecordStep> subList = steps.subList(from, to);
        if (subList.isEmpty()) {
            return empty();
        }
        return new RecordPath(subList, true);
    }

    /**
     * Return a path where the last step has been removed
     * <p/>
     * It should not be used on a path of length 0
     *
     * @return a path (non <code>null</code>)
     */
    public final RecordPath minusLast() {
        // On an empty path this asks for subList(0, -1), which throws IndexOutOfBoundsException.
        return subPath(0, steps.size() - 1);
    }

    /**
     * Return the same path without index on the last step
     * <p>
     * It does not matter whether or not the last step has one
     *
     * @return a path (non <code>null</code>)
     * @throws IndexOutOfBoundsException if the path is empty
     */
    public final RecordPath withoutIndex() {
        RecordStep lastStep = getLastStep();
        RecordStep withoutIndex = lastStep.withoutIndex();
        // Identity comparison works because withoutIndex returns the same instance when there was
        // no index. In that case this path is returned unchanged.
        if (lastStep == withoutIndex) {
            return this;
        }
        return replaceLastStep(withoutIndex);
    }

    /**
     * Return the same path with another subitem at its end
     *
     * @param name a simple name (not containing the arrow, and not <code>null</code>)
     * @return a path (non <code>null</code>)
     * @see #appendIndex(int)
     */
    public final RecordPath appendStep(String name) {
        return append(RecordStep.create(name));
    }

    /**
     * Return the same path with a index on the last step
     *
     * @param i a non-negative index
     * @return a path (non <code>null</code>)
     * @see #appendStep(String)
     * @throws IllegalStateException  if the last step already has an index
     * @throws IndexOutOfBoundsException if the path is empty
     */
    public final RecordPath appendIndex(final int i) {
        return replaceLastStep(getLastStep().appendIndex(i));
    }

    /**
     * The new last step only differs from the old one by its index, so its spec and referent state
     * stay the same and no check is needed.
     */
    private final RecordPath replaceLastStep(final RecordStep newStep) {
        final int size = steps.size();
        List<RecordStep> newList = new ArrayList<>(size);
        newList.addAll(steps.subList(0, size - 1));
        newList.add(newStep);
        return new RecordPath(Collections.unmodifiableList(newList), true);
    }

    /**
     * Return a path that concatenates this path with the specified steps
     * <p/>
     * In other words it simply adds all the other steps to this path (or simply returns this instance if <code>steps</code> is empty)
     *
     * @param steps new steps
     * @return the new path (non <code>null</code>)
     * @throws IllegalArgumentException if a non-referent step with a spec name would not be the first step
     * @see #append(Collection)
     */
    public final RecordPath append(RecordStep... steps) {
        return append(Arrays.asList(steps));
    }

    /**
     * Return a path that concatenates this path with the specified steps
     * <p/>
     * In other words it simply adds all the other steps to this path (or simply returns this instance if <code>steps</code> is empty)
     *
     * @param steps new steps
     * @return the new path (non <code>null</code>)
     * @throws IllegalArgumentException if a non-referent step with a spec name would not be the first step
     */
    public final RecordPath append(Collection<RecordStep> steps) {
        // Appending nothing returns this instance, not a copy.
        if (steps.isEmpty()) {
            return this;
        }
        final int previousSize = this.steps.size();
        List<RecordStep> newList = new ArrayList<>(previousSize + steps.size());
        newList.addAll(this.steps);
        newList.addAll(steps);
        // Checking starts at the first appended step but never at 0. So when this path is empty,
        // the first appended step may keep its spec. For example, 2 existing steps plus 1 new step
        // are checked from index 2, while 0 existing steps plus 2 new steps are checked from index
        // 1.
        checkSpec(newList, Math.max(1, previousSize));
        return new RecordPath(Collections.unmodifiableList(newList), true);
    }

    /**
     * Return a path that concatenates this path and another
     *
     * @see #append(RecordStep...)
     */
    public final RecordPath append(RecordPath o) {
        // An empty path returns o itself, so o's first-step spec is kept.
        if (steps.isEmpty()) {
            return o;
        }
        return append(o.steps);
    }

    /**
     * Return the string representation of that path
     * <p>
     * Each element is separated with the item arrow
     *
     * @return a non <code>null</code> string
     */
    public final String asString() {
        if (steps.isEmpty()) {
            return "";
        }
        // 50 characters per step is only a capacity hint; longer steps just grow the builder.
        StringBuilder res = new StringBuilder(50 * steps.size());
        boolean first = true;
        for (RecordStep step : steps) {
            // Every step after the first gets a leading arrow so that fromString can split the
            // steps again. For steps a and b[1] this writes "a>b[1]".
            step.asString(res, !first);
            first = false;
        }
        return res.toString();
    }

    @Override
    public int hashCode() {
        // Equality and hash depend only on the step list, so fromString("a>b") equals
        // create(create("a"), create("b")).
        return Objects.hash(steps);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RecordPath other = (RecordPath) obj;
        return Objects.equals(steps, other.steps);
    }

    /**
     * Return a debug-friendly view of the contained data
     *
     * @return a string (non <code>null</code>)
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " '" + asString() + "'";
    }
}
