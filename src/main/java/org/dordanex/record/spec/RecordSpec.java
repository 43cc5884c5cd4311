package org.dordanex.record.spec;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.dordanex.utils.CollectionUtils;

/**
 * The schema of records: a name and the items, by name.
 */
@Immutable
public final class RecordSpec {
    /**
     * Whether a spec or item name can be used: names are written in record paths (see
     * RecordStep), so they can't be empty nor hold the arrows or brackets of the path syntax.
     * 
     * @param name a name.
     * @return <code>true</code> if <code>name</code> is a valid name.
     */
    public static boolean isValidName(final String name) {
        // For example, "Person" is valid, while "", null, "a[1]" and "a>b" are not.
        return name != null && !name.isEmpty() && name.chars().noneMatch(c -> c == '<' || c == '>' || c == '[' || c == ']');
    }

    private final String name;
    private final Map<String, RecordItemSpec> items;

    /**
     * Create a spec.
     * 
     * @param name the name of the spec.
     * @param items the items, their names must differ.
     */
    public RecordSpec(final String name, final List<RecordItemSpec> items) {
        // Checked first, so no spec can hold a name that can't be written in a path.
        if (!isValidName(name))
            throw new IllegalArgumentException("Invalid spec name : " + name);
        this.name = name;
        // The map is wrapped read-only, so callers of getItems can't change it. Item names are not
        // checked with isValidName here.
        this.items = Collections.unmodifiableMap(CollectionUtils.index(items, RecordItemSpec::getName));
    }

    public final String getName() {
        return this.name;
    }

    /**
     * The items.
     * 
     * @return the items by name, in the order given.
     */
    public final Map<String, RecordItemSpec> getItems() {
        return this.items;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + this.name;
    }
}
