/*
 * A fixed pair of references that is compared, hashed and printed by both values, so it can serve
 * as a map key.
 */
package org.dordanex.utils;

import java.util.Objects;

/**
 * Two values.
 * 
 * @param <A> type of the first value.
 * @param <B> type of the second value.
 */
public class Tuple2<A, B> {

    public static <A, B> Tuple2<A, B> create(final A a, final B b) {
        return new Tuple2<>(a, b);
    }

    private final A a;
    private final B b;

    public Tuple2(final A a, final B b) {
        this.a = a;
        this.b = b;
    }

    public final A get0() {
        return this.a;
    }

    public final B get1() {
        return this.b;
    }

    @Override
    public boolean equals(final Object obj) {
        // Accepts any Tuple2, whatever its type arguments or subclass, so equality depends only on
        // the two values, nulls included.
        if (!(obj instanceof Tuple2))
            return false;
        final Tuple2<?, ?> o = (Tuple2<?, ?>) obj;
        return Objects.equals(this.a, o.a) && Objects.equals(this.b, o.b);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two values that equals compares, so equal pairs get equal hashes.
        return Objects.hash(this.a, this.b);
    }

    @Override
    public String toString() {
        return "(" + this.a + ", " + this.b + ")";
    }
}
