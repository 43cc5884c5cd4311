package org.dordanex.sql.refactor;

import java.util.Objects;
import java.util.function.Function;

import org.dordanex.utils.StringUtils;

/**
 * A step of a database upgrade, identified by an ID.
 */
public abstract class DBUpgradeStep {

    private final String id;

    /**
     * Create a new step.
     * 
     * @param id ID (unique) of these modifications or <code>null</code> for {@link Class#getName()}.
     */
    DBUpgradeStep(String id) {
        this(id, Function.identity());
    }

    /**
     * @param id ID (unique) of these modifications or <code>null</code> if it's the class name.
     * @param nullID how to compute ID when null.
     */
    DBUpgradeStep(final String id, final Function<? super String, String> nullID) {
        // With a null id, the ID comes from the class name through nullID, e.g. identity gives the
        // full class name; nullID must not return null.
        this.id = id == null ? Objects.requireNonNull(nullID.apply(getClass().getName())) : id;
    }

    /**
     * @return ID (unique) of this upgrade step.
     */
    public final String getID() {
        return this.id;
    }

    @Override
    public String toString() {
        return StringUtils.getClassToString(this) + " " + StringUtils.singleQuote(getID());
    }
}
