package org.dordanex.utils.checks;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Whether something is valid, and if not, why.
 */
@Immutable
public final class ValidState {

    private static final ValidState TRUE = new ValidState(true, null);
    /**
     * This map grows with every distinct (valid, text) pair and is never emptied. Every access
     * must hold its lock.
     */
    private static final Map<ValidState, ValidState> CACHE = new HashMap<>();

    public static ValidState getTrueInstance() {
        return TRUE;
    }

    /**
     * Creates a state.
     * 
     * @param valid <code>true</code> if valid.
     * @param validationText why it isn't valid, may be <code>null</code>.
     * @return a new state.
     */
    public static ValidState create(boolean valid, String validationText) {
        // Only valid-without-text maps to TRUE. A valid state with a text gets its own instance.
        return valid && validationText == null ? TRUE : new ValidState(valid, validationText);
    }

    /**
     * Like {@link #create(boolean, String)} but returns the same instance for the same arguments,
     * for states made over and over with a fixed text.
     * 
     * @param valid <code>true</code> if valid.
     * @param validationText why it isn't valid, may be <code>null</code>.
     * @return the shared state.
     */
    public static ValidState createCached(boolean valid, String validationText) {
        final ValidState res = create(valid, validationText);
        synchronized (CACHE) {
            // The first state stored for a key becomes the shared one, and later equal states are
            // dropped. create() runs outside the lock.
            return CACHE.computeIfAbsent(res, (k) -> k);
        }
    }

    private final boolean valid;
    private final String validationText;

    private ValidState(boolean valid, String validationText) {
        this.valid = valid;
        this.validationText = validationText;
    }

    public boolean isValid() {
        return this.valid;
    }

    /**
     * Why this isn't valid.
     * 
     * @return the explanation, <code>null</code> if none.
     */
    public String getValidationText() {
        return this.validationText;
    }

    /**
     * Combines two states : the result is valid only if both are, and tells every reason of
     * failure.
     * 
     * @param other another state.
     * @return the combined state.
     */
    public ValidState and(ValidState other) {
        // A valid other keeps this as it is, even a valid state with a text.
        if (other.isValid())
            return this;
        // An invalid this without text yields to other, so a text is kept whenever one side has
        // it.
        if (this.isValid() || this.validationText == null)
            return other;
        // Equal texts are not repeated.
        if (other.validationText == null || this.validationText.equals(other.validationText))
            return this;
        // Invalid "a" and invalid "b" give invalid "a\nb".
        return create(false, this.validationText + "\n" + other.validationText);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ValidState))
            return false;
        final ValidState other = (ValidState) obj;
        return this.valid == other.valid && Objects.equals(this.validationText, other.validationText);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.valid, this.validationText);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + (this.valid ? " valid" : " invalid") + (this.validationText == null ? "" : " : " + this.validationText);
    }
}
