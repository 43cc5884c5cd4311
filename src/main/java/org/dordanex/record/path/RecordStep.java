package org.dordanex.record.path;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.Immutable;

import org.dordanex.record.spec.RecordSpec;

/**
 * Atomic step inside a path
 * <p/>
 * It contains these parts :
 * <ol>
 * <li>the spec name, which can be {@code null} (but never for a referent step)</li>
 * <li>the item name</li>
 * <li>the optional item index, or {@link #NO_INDEX}</li>
 * </ol>
 */
@Immutable
public final class RecordStep {
    /**
     * Special index value that means "no index"
     */
    public static final int NO_INDEX = -1;

    /**
     * Create a simple record step (not referent) without item index
     * <p>
     * To create a referent step, use {@link #createReferent(String, String)}
     *
     * @param name arbitrary step name
     * @return a step
     */
    public static RecordStep create(String name) {
        return create(null, name);
    }

    /**
     * Create a simple record step (not referent) without item index
     * <p>
     * To create a referent step, use {@link #createReferent(String, String)}
     *
     * @param specName optional spec name
     * @param name     arbitrary step name
     * @return a step
     */
    public static RecordStep create(String specName, String name) {
        return create(specName, name, NO_INDEX);
    }

    /**
     * Create a simple record step (not referent) with item index
     * <p>
     * To create a referent step, use {@link #createReferent(String, String)}
     *
     * @param name      arbitrary step name
     * @param itemIndex index in the array at the specified name
     * @return a step
     */
    public static RecordStep create(String name, int itemIndex) {
        return create(null, name, itemIndex);
    }

    /**
     * Create a simple record step (not referent) with item index
     * <p>
     * To create a referent step, use {@link #createReferent(String, String)}
     *
     * @param specName  optional spec name
     * @param name      arbitrary step name
     * @param itemIndex index in the array at the specified name
     * @return a step
     */
    public static RecordStep create(String specName, String name, int itemIndex) {
        return new RecordStep(false, specName, name, itemIndex);
    }

    /**
     * Create a referent record step without item index
     *
     * @param specName target spec name
     * @param name     arbitrary item step name
     * @return a step
     */
    public static RecordStep createReferent(String specName, String name) {
        return createReferent(specName, name, NO_INDEX);
    }

    /**
     * Create a referent record step with item index
     *
     * @param specName  target spec name
     * @param name      arbitrary item step name
     * @param itemIndex index in the array at the specified name
     * @return a step
     */
    public static RecordStep createReferent(String specName, String name, int itemIndex) {
        // A referent step must name its target spec; null fails here, before validation.
        return new RecordStep(true, Objects.requireNonNull(specName), name, itemIndex);
    }

    private final boolean referent;

    private final String specName;

    private final String itemName;

    private final int itemIndex;

    /**
     * Rules: the spec name may be null but otherwise must be a valid name; the item name must
     * always be valid; the index must be at least NO_INDEX.
     */
    private RecordStep(boolean referent, String specName, String itemName, int itemIndex) {
        this.referent = referent;
        if (specName != null && !RecordSpec.isValidName(specName)) {
            throw new IllegalArgumentException("Invalid spec name : " + specName);
        }
        this.specName = specName;
        if (!RecordSpec.isValidName(itemName)) {
            throw new IllegalArgumentException("Invalid item name : " + itemName);
        }
        this.itemName = itemName;
        // -1 means NO_INDEX, so only values below it are refused.
        if (itemIndex < -1) {
            throw new IllegalArgumentException("Item index invalid : " + itemIndex);
        }
        this.itemIndex = itemIndex;
    }

    /**
     * Return whether this step is a referent step
     *
     * @return a boolean
     */
    public final boolean isReferent() {
        return referent;
    }

    /**
     * Get the spec name
     *
     * @return a string or {@code null} to indicate the local spec
     */
    public final String getSpecName() {
        return specName;
    }

    /**
     * Return the step without the spec name (if any)
     * <p>
     * If no spec was present, the same instance is returned, otherwise a new one is created
     *
     * @return a step-like (non <code>null</code>)
     * @throws IllegalStateException if this step is a referent step
     */
    public final RecordStep withoutSpec() {
        if (getSpecName() == null) {
            return this;
        }
        // A referent step requires its spec name, so it cannot be dropped.
        if (isReferent()) {
            throw new IllegalStateException("Cannot remove spec from " + this);
        }
        return new RecordStep(isReferent(), null, getItemName(), getItemIndex());
    }

    /**
     * Get the item name inside the spec
     *
     * @return the string (non <code>null</code>)
     */
    public final String getItemName() {
        return itemName;
    }

    /**
     * Check if the item has an index (array)
     *
     * @return <code>true</code> if so, <code>false</code> otherwise
     */
    public final boolean hasItemIndex() {
        return getItemIndex() != NO_INDEX;
    }

    /**
     * Get the index inside an array called by the name
     * <p>
     * If there is no index, {@link #NO_INDEX} is returned
     *
     * @return the index or {@link #NO_INDEX}
     */
    public final int getItemIndex() {
        return itemIndex;
    }

    /**
     * Return the index of this step, which is required to exist
     *
     * @return an index from 0 included on
     * @throws IllegalStateException if not such index
     */
    public final int getRequiredItemIndex() {
        if (!hasItemIndex()) {
            throw new IllegalStateException("No index in " + this);
        }
        return getItemIndex();
    }

    /**
     * Return the step corresponding to this one without the optional item index
     * <p>
     * If no item index was present in current step, the same instance is returned, a new one is created otherwise
     *
     * @return a step (non <code>null</code>)
     * @see #withIndex(int)
     */
    public final RecordStep withoutIndex() {
        return withIndex(NO_INDEX);
    }

    /**
     * Return the step corresponding to this one with the specified index
     * <p>
     * If the index is the same as before, the same instance is returned, a new one is created otherwise
     *
     * @return a step (non <code>null</code>)
     * @throws IllegalArgumentException if the index is lower than {@link #NO_INDEX}
     * @see #withoutIndex()
     */
    public final RecordStep withIndex(int index) {
        // Returning the same instance lets RecordPath.withoutIndex detect "no change" by identity.
        if (index == getItemIndex()) {
            return this;
        } else {
            return new RecordStep(this.isReferent(), this.getSpecName(), this.getItemName(), index);
        }
    }

    /**
     * Return the same step with a index added to the item
     *
     * @param i a non-negative index
     * @return a step (non <code>null</code>)
     * @see #withoutIndex()
     * @see #withIndex(int)
     * @throws IllegalStateException if the step already has an index
     */
    public final RecordStep appendIndex(int i) {
        // Only a real index (0 or more) blocks. Passing NO_INDEX returns this step unchanged, and
        // a value below -1 is refused by the constructor.
        if (getItemIndex() >= 0) {
            throw new IllegalStateException("Already has index : " + this);
        }
        return withIndex(i);
    }

    /**
     * Return the step described by the specified string
     *
     * @param s string (non <code>null</code>)
     * @return a step (non <code>null</code>)
     * @throws IllegalArgumentException if the string is invalid
     */
    public static RecordStep fromString(String s) {
        AtomicInteger index = new AtomicInteger(0);
        RecordStep res = fromString(s, index);
        // The cursor-based parser stops at the next arrow, so anything left over is refused here.
        // For "a>b" the parser stops at 1 and the string length is 3, so this throws.
        if (index.get() != s.length()) {
            throw new IllegalArgumentException("Extra at the end after " + index.get() + " in " + s);
        }
        return res;
    }

    /**
     * Extract a step from the string and modify the index
     * <p>
     * This method starts parsing the string from the index specified, and the index is moved to just after the end of the step parsed
     * (the next arrow, or the end of the string)
     *
     * @param s     string (non <code>null</code>) to be parsed, starting at character setted with the index
     * @param index the index setted at a position that is valid
     * @return a step
     * @throws IllegalArgumentException if the string is invalid
     */
    public static RecordStep fromString(String s, AtomicInteger index) {
        // Accepted form: an optional "<item<" or ">spec>" prefix, then a name up to the next arrow
        // or '[', then an optional "[n]".
        final int startIndex = index.get();
        String firstName;
        String specName;
        String itemName;
        boolean referent;
        // startIndex must lie inside the string, or charAt throws StringIndexOutOfBoundsException.
        final char firstChar = s.charAt(startIndex);
        if (firstChar == '<' || firstChar == '>') {
            // The same arrow must close the prefix. Between a pair of '<' is the item name;
            // between a pair of '>' is the spec name.
            referent = firstChar == '<';
            int nameStart = startIndex + 1;
            int secondArrow = s.indexOf(firstChar, nameStart);
            if (secondArrow < 0) {
                throw new IllegalArgumentException("Missing second arrow after " + nameStart + " : " + s);
            }
            firstName = s.substring(nameStart, secondArrow);
            // The cursor moves past the closing arrow, and the second name starts there.
            index.set(secondArrow + 1);
        } else {
            referent = false;
            firstName = null;
        }
        int itemIndex = NO_INDEX;
        int i;
        int afterSecondArrow;
        int stop = s.length();
        // afterSecondArrow marks where the second name starts; with no prefix this is startIndex.
        for (i = afterSecondArrow = index.get(); i < stop; i++) {
            // '[' ends the name, and scanning stops after ']', so any later text is left to the
            // caller. Non-numeric text makes parseInt throw NumberFormatException, which is an
            // IllegalArgumentException.
            if (s.charAt(i) == '[') {
                int closingIndex = s.indexOf(']', i + 1);
                if (closingIndex < 0) {
                    throw new IllegalArgumentException("Missing closing ] after " + i + " : " + s);
                }
                itemIndex = Integer.parseInt(s.substring(i + 1, closingIndex));
                // "a[-1]" would parse to NO_INDEX, so negative values are refused here.
                if (itemIndex < 0) {
                    throw new IllegalArgumentException("Negative index : " + itemIndex);
                }
                index.set(closingIndex + 1);
                break;
            }
            // An arrow ends this step. The cursor is left on it so the caller can tell a separator
            // '>' from the '<' of a referent step.
            if (s.charAt(i) == '<' || s.charAt(i) == '>') {
                break;
            }
        }
        if (itemIndex < 0) {
            // no index: the step ends at the next arrow or at the end of the string
            index.set(i);
        }
        // i stops at '[', an arrow or the end, so the index text is never part of the name.
        String secondName = s.substring(afterSecondArrow, i);
        // In the referent form the first name is the item and the second is the spec. For example,
        // "<a<s[2]" gives item a, spec s and index 2.
        if (referent) {
            itemName = firstName;
            specName = secondName;
        } else {
            specName = firstName;
            itemName = secondName;
        }
        return new RecordStep(referent, specName, itemName, itemIndex);

    }

    /**
     * Return the string representation of that step
     *
     * @return a non <code>null</code> string
     */
    public final String asString() {
        StringBuilder res = new StringBuilder(50);
        asString(res, false);
        return res.toString();
    }

    /**
     * forceForeignArrow is set for steps after the first in a path so a plain step still starts
     * with '>'. Steps with a spec, and referent steps, already start with an arrow. For example,
     * "b" is written ">b" when forced, and ">s>b" is written unchanged.
     */
    final void asString(final StringBuilder res, boolean forceForeignArrow) {
        char arrow = referent ? '<' : '>';
        if (referent) {
            res.append(arrow).append(getItemName()).append(arrow).append(getSpecName());
        } else {
            if (getSpecName() != null) {
                res.append(arrow).append(getSpecName()).append(arrow);
            } else {
                if (forceForeignArrow) {
                    res.append(arrow);
                }
            }
            res.append(getItemName());
        }
        // NO_INDEX is -1, so only real indices are written.
        if (getItemIndex() >= 0) {
            res.append('[').append(getItemIndex()).append(']');
        }

    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals.
        return Objects.hash(itemIndex, itemName, referent, specName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RecordStep other = (RecordStep) obj;
        return itemIndex == other.itemIndex && Objects.equals(itemName, other.itemName)
                && referent == other.referent
                && Objects.equals(specName, other.specName);
    }

    /**
     * Return a debug-friendly view of the contained data
     *
     * @return a string (non <code>null</code>)
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + asString();
    }
}
