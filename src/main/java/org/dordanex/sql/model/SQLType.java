package org.dordanex.sql.model;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * The type of a field.
 */
public final class SQLType {

    private final int type;
    private final String typeName;
    private final int size;
    private final int decimalDigits;

    SQLType(final int type, final String typeName, final int size, final int decimalDigits) {
        this.type = type;
        this.typeName = typeName;
        this.size = size;
        this.decimalDigits = decimalDigits;
    }

    /**
     * The JDBC type.
     * 
     * @return a constant of {@link Types}.
     */
    public final int getType() {
        return this.type;
    }

    public final String getTypeName() {
        return this.typeName;
    }

    public final int getSize() {
        return this.size;
    }

    public final int getDecimalDigits() {
        return this.decimalDigits;
    }

    /**
     * The class of the values the driver returns for this type.
     * 
     * @return the Java class, {@link Object} for types without a usual one.
     */
    public final Class<?> getJavaType() {
        // Only the types listed below have a usual class. Any other type gives Object.class, for
        // which SQLSyntax.cast() adds no cast.
        switch (this.type) {
        case Types.BIT:
        case Types.BOOLEAN:
            return Boolean.class;
        case Types.SMALLINT:
        case Types.INTEGER:
            return Integer.class;
        case Types.BIGINT:
            return Long.class;
        case Types.REAL:
            return Float.class;
        // JDBC FLOAT means double precision, so it goes with DOUBLE, while REAL is single
        // precision and gives Float.
        case Types.FLOAT:
        case Types.DOUBLE:
            return Double.class;
        case Types.NUMERIC:
        case Types.DECIMAL:
            return BigDecimal.class;
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            return String.class;
        case Types.DATE:
            return java.sql.Date.class;
        case Types.TIME:
            return java.sql.Time.class;
        case Types.TIMESTAMP:
            return java.sql.Timestamp.class;
        default:
            return Object.class;
        }
    }

    @Override
    public String toString() {
        // The decimal digits show only when positive, e.g. numeric(10,2) but varchar(250).
        return this.typeName + "(" + this.size + (this.decimalDigits > 0 ? "," + this.decimalDigits : "") + ")";
    }

    /**
     * The type for an instant.
     * 
     * @param syntax the system.
     * @param precision the number of digits of the fraction of seconds.
     * @return the declared type, e.g. <code>timestamp(6) with time zone</code>.
     */
    public static String getInstantType(final SQLSyntax syntax, final int precision) {
        return syntax.getInstantType(precision);
    }
}
