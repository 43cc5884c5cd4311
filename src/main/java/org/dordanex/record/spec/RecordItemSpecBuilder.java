package org.dordanex.record.spec;

/**
 * Builds a {@link RecordItemSpec}.
 */
public final class RecordItemSpecBuilder {
    private final String name;
    private final Type type;
    private String referencedSpec;

    /**
     * Name and type are not checked. referencedSpec starts as null, which allows any spec.
     */
    public RecordItemSpecBuilder(final String name, final Type type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Set the spec of the records held or referred to by the item.
     * 
     * @param referencedSpec the spec name, <code>null</code> to allow any.
     * @return this.
     */
    public final RecordItemSpecBuilder setReferencedSpec(final String referencedSpec) {
        this.referencedSpec = referencedSpec;
        return this;
    }

    /**
     * May be called again. Each call makes a new spec from the current settings.
     */
    public final RecordItemSpec build() {
        return new RecordItemSpec(this.name, this.type, this.referencedSpec);
    }
}
