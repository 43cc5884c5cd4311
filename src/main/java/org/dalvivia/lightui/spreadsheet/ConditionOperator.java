package org.dalvivia.lightui.spreadsheet;

/**
 * The operators allowed in a conditional formatting condition. Numeric operators only apply to
 * cells whose value is numeric.
 */
public enum ConditionOperator {
    /**
     * The arguments are the JSON name, the display label, whether the operator is numeric, whether
     * it needs value 1, and whether it needs value 2. The JSON names are persisted, so renaming
     * one breaks JSON that is already stored.
     */
    EQUALS("eq", "= égal à", true, true, false),
    NOT_EQUALS("ne", "≠ différent de", true, true, false),
    LESS("lt", "< inférieur à", true, true, false),
    LESS_OR_EQUAL("le", "≤ inférieur ou égal à", true, true, false),
    GREATER("gt", "> supérieur à", true, true, false),
    GREATER_OR_EQUAL("ge", "≥ supérieur ou égal à", true, true, false),
    BETWEEN("between", "compris entre", true, true, true),
    CONTAINS("contains", "contient", false, true, false),
    STARTS_WITH("startsWith", "commence par", false, true, false),
    ENDS_WITH("endsWith", "finit par", false, true, false),
    /**
     * IS_EMPTY needs neither value, so toJSON writes no v1 or v2 for it.
     */
    IS_EMPTY("isEmpty", "est vide", false, false, false);

    private final String jsonName;
    private final String label;
    /** True when the operator only applies to numeric cell values. */
    private final boolean numeric;
    private final boolean needsFirstValue;
    private final boolean needsSecondValue;

    ConditionOperator(String jsonName, String label, boolean numeric, boolean needsFirstValue, boolean needsSecondValue) {
        this.jsonName = jsonName;
        this.label = label;
        this.numeric = numeric;
        this.needsFirstValue = needsFirstValue;
        this.needsSecondValue = needsSecondValue;
    }

    public String getJsonName() {
        return this.jsonName;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isNumeric() {
        return this.numeric;
    }

    public boolean needsFirstValue() {
        return this.needsFirstValue;
    }

    public boolean needsSecondValue() {
        return this.needsSecondValue;
    }

    /**
     * @param jsonName the name used in JSON
     * @return the matching operator
     * @throws IllegalArgumentException if the name is unknown
     */
    static public ConditionOperator fromJsonName(String jsonName) {
        // A linear scan is enough for eleven constants; a null name matches nothing and throws.
        for (final ConditionOperator op : values()) {
            if (op.jsonName.equals(jsonName))
                return op;
        }
        throw new IllegalArgumentException("Unknown operator: " + jsonName);
    }

    @Override
    public String toString() {
        return this.label;
    }
}
