package org.dordanex.utils;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * A value that may be absent. Unlike a plain reference, <code>null</code> can be a present value,
 * so "no value" and "the value null" are told apart.
 * 
 * @param <T> type of the value.
 */
public final class Value<T> {

    /**
     * One instance serves every type because it holds no content, so the unchecked cast in
     * getNone() never meets a stored object.
     */
    @SuppressWarnings("rawtypes")
    private static final Value NONE = new Value<>(false, null);

    /**
     * The absent value, shared for every type.
     * 
     * @return the value without content.
     */
    @SuppressWarnings("unchecked")
    public static <T> Value<T> getNone() {
        return NONE;
    }

    /**
     * A present value.
     * 
     * @param value the content, may be <code>null</code>.
     * @return a value holding <code>value</code>.
     */
    public static <T> Value<T> getSome(T value) {
        // Each call builds a new instance, even for null, so compare present values with equals(),
        // not ==.
        return new Value<>(true, value);
    }

    private final boolean hasValue;
    private final T value;

    private Value(boolean hasValue, T value) {
        this.hasValue = hasValue;
        this.value = value;
    }

    public boolean hasValue() {
        return this.hasValue;
    }

    /**
     * The content.
     * 
     * @return the content.
     * @throws NoSuchElementException if there's no value.
     */
    public T getValue() {
        if (!this.hasValue)
            throw new NoSuchElementException("No value");
        return this.value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Value))
            return false;
        final Value<?> other = (Value<?>) obj;
        // A present null and the absent value both store null, so hasValue must be compared too:
        // getSome(null) never equals getNone().
        return this.hasValue == other.hasValue && Objects.equals(this.value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.hasValue, this.value);
    }

    @Override
    public String toString() {
        return this.hasValue ? "Value(" + this.value + ")" : "Value.NONE";
    }
}
