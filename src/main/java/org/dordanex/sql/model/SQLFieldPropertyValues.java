/*
 * Holds an immutable set of field properties in an enum-keyed map, where a missing key means the
 * property is unset, so equality and hashing compare only the properties that were set. A mutable
 * Builder fills its own map through chained setters and unsetters. It starts empty from newBuilder
 * or as a copy of existing values from createBuilder, and build copies the map again. A key
 * holding null still counts as set: after setDefaultVal(null), hasDefaultVal is true while
 * getDefaultVal returns null.
 */
package org.dordanex.sql.model;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Some properties of a field: its name, type (as declared, e.g. <code>varchar(64)</code>),
 * default (an SQL expression) and nullability. A property may be unset, e.g. to compare fields
 * whatever their name.
 */
public final class SQLFieldPropertyValues {

    static enum Property {
        NAME, TYPE, DEFAULT, NULLABLE
    }

    public static Builder newBuilder() {
        return new Builder(new EnumMap<Property, Object>(Property.class));
    }

    public static final class Builder {
        private final EnumMap<Property, Object> values;

        private Builder(final EnumMap<Property, Object> values) {
            this.values = values;
        }

        private Builder set(final Property p, final Object v) {
            this.values.put(p, v);
            return this;
        }

        private Builder unset(final Property p) {
            this.values.remove(p);
            return this;
        }

        public Builder setName(final String name) {
            return this.set(Property.NAME, name);
        }

        public Builder unsetName() {
            return this.unset(Property.NAME);
        }

        public Builder setType(final String type) {
            return this.set(Property.TYPE, type);
        }

        public Builder unsetType() {
            return this.unset(Property.TYPE);
        }

        /**
         * @param defaultVal an SQL expression, <code>null</code> for no default.
         * @return this.
         */
        public Builder setDefaultVal(final String defaultVal) {
            return this.set(Property.DEFAULT, defaultVal);
        }

        public Builder setNullable(final boolean nullable) {
            return this.set(Property.NULLABLE, nullable);
        }

        public SQLFieldPropertyValues build() {
            // Copying here means later calls on this builder never change an already built
            // instance.
            return new SQLFieldPropertyValues(new EnumMap<Property, Object>(this.values));
        }
    }

    private final Map<Property, Object> values;

    private SQLFieldPropertyValues(final EnumMap<Property, Object> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    public final Builder createBuilder() {
        // The EnumMap copy constructor rejects an empty map that isn't an EnumMap, and the
        // unmodifiable wrapper isn't one, so an empty map is swapped for a fresh EnumMap first.
        return new Builder(new EnumMap<Property, Object>(this.values.isEmpty() ? new EnumMap<Property, Object>(Property.class) : this.values));
    }

    final boolean isSet(final Property p) {
        return this.values.containsKey(p);
    }

    public final String getType() {
        return (String) this.values.get(Property.TYPE);
    }

    public final boolean hasDefaultVal() {
        return this.isSet(Property.DEFAULT);
    }

    public final String getDefaultVal() {
        return (String) this.values.get(Property.DEFAULT);
    }

    public final Boolean getNullable() {
        // Boxed so that an unset property can be told apart from false: it returns null.
        return (Boolean) this.values.get(Property.NULLABLE);
    }

    @Override
    public boolean equals(final Object obj) {
        // Two instances differ if one leaves a property unset and the other sets it to null.
        return obj instanceof SQLFieldPropertyValues && this.values.equals(((SQLFieldPropertyValues) obj).values);
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + this.values;
    }
}
