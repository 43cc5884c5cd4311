package org.dordanex.record.spec;

import java.util.List;

import net.jcip.annotations.Immutable;

import org.dordanex.record.IRecordRef;

/**
 * An item of a {@link RecordSpec}: its name, its type and, for record types, the spec of the
 * records. Built with {@link RecordItemSpecBuilder}.
 */
@Immutable
public final class RecordItemSpec {
    private final String name;
    private final Type type;
    private final String referencedSpec;

    /**
     * Nothing is checked here: name and type come as given to RecordItemSpecBuilder.
     */
    RecordItemSpec(final String name, final Type type, final String referencedSpec) {
        this.name = name;
        this.type = type;
        this.referencedSpec = referencedSpec;
    }

    public final String getName() {
        return this.name;
    }

    public final Type getType() {
        return this.type;
    }

    /**
     * Whether a value may be held by this item: <code>null</code>, a scalar, or records and
     * references (alone or in a list) of the referenced spec, if this item names one.
     * 
     * @param value a value of this item's type.
     * @return <code>false</code> if a record or reference of another spec is found.
     */
    public final boolean isReferencedSpec(final Object value) {
        // Lists are checked element by element, nested lists too. An empty list passes.
        if (value instanceof List)
            return ((List<?>) value).stream().allMatch(this::isReferencedSpec);
        // Null and scalars always pass, and so does any value when no spec is named.
        return this.referencedSpec == null || !(value instanceof IRecordRef) || this.referencedSpec.equals(((IRecordRef) value).getSpecName());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + this.name + " : " + this.type + (this.referencedSpec == null ? "" : " of " + this.referencedSpec);
    }
}
