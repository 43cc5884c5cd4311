package org.dordanex.record.serialize;

import org.dordanex.record.spec.Type;

/**
 * Serializer based on string object, which is aware of the data {@link Type}
 */
public interface TypedStringIO {

    /**
     * Return the string representation of the object
     *
     * @param t   the current record value type to be used
     * @param obj the field value contents
     * @return the string representation
     */
    String toString(Type t, Object obj);

    /**
     * Return a object deserialized from the string using the specified type
     *
     * @param s   string representation of the field
     * @param t   the type to be used to deserialize
     * @return the field value contents (should be of a Java type matching the current type)
     */
    Object fromString(String s, final Type t);

}
