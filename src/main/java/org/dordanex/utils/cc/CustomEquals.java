package org.dordanex.utils.cc;

import java.util.Collection;
import java.util.function.BiPredicate;

/**
 * Collection tests with a passed equality.
 */
public final class CustomEquals {

    private CustomEquals() {
    }

    /**
     * Whether every item of <code>c2</code> equals one of <code>c1</code>.
     * 
     * @param c1 the container.
     * @param c2 the items to look for.
     * @param equals the equality.
     * @return <code>true</code> if all items were found.
     */
    public static <T, U> boolean containsAll(final Collection<? extends T> c1, final Collection<? extends U> c2, final BiPredicate<? super T, ? super U> equals) {
        // This runs up to |c1| × |c2| tests. An empty c2 gives true. Several items of c2 may match
        // the same item of c1.
        for (final U o2 : c2) {
            boolean found = false;
            for (final T o1 : c1) {
                if (equals.test(o1, o2)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                return false;
        }
        return true;
    }
}
