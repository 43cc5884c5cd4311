package org.dordanex.record.spec;

/**
 * The type of the values of a record item: a scalar, or records held or referred to, alone or in a
 * list.
 */
public enum Type {
    /**
     * These scalar types use the no-argument constructor, so all three flags are false for them.
     */
    STRING, INTEGER, DECIMAL, FLOAT, BOOLEAN, OFFSET_DATETIME, DATETIME, DATE, TIME,
    /**
     * A record held by the item.
     */
    RECORD(true, false, false),
    /**
     * Records held by the item.
     */
    RECORD_LIST(true, false, true),
    /**
     * A reference to a record.
     */
    RECORD_REF(false, true, false),
    /**
     * References to records.
     */
    RECORD_REF_LIST(false, true, true);

    private final boolean valuesAreRecords;
    private final boolean valuesReferToRecords;
    private final boolean list;

    private Type() {
        this(false, false, false);
    }

    /**
     * For the record types exactly one of the first two flags is true: a value is either held or
     * referred to, never both.
     */
    private Type(final boolean valuesAreRecords, final boolean valuesReferToRecords, final boolean list) {
        this.valuesAreRecords = valuesAreRecords;
        this.valuesReferToRecords = valuesReferToRecords;
        this.list = list;
    }

    /**
     * Whether the values are records held by the item.
     */
    public final boolean valuesAreRecords() {
        return this.valuesAreRecords;
    }

    /**
     * Whether the values are references to records.
     */
    public final boolean valuesReferToRecords() {
        return this.valuesReferToRecords;
    }

    /**
     * Whether the values are lists.
     */
    public final boolean isList() {
        return this.list;
    }

    /**
     * Whether the values are records or references to them, i.e. not scalars.
     */
    public final boolean isRecordType() {
        // True only for the four RECORD types. Whether the value is a list is given separately by
        // isList.
        return this.valuesAreRecords() || this.valuesReferToRecords();
    }
}
