package org.dordanex.record.serialize;

import org.dordanex.record.spec.Type;

/**
 * Converts one scalar value of a record Type to a form T and back. Both methods take only non-null
 * arguments, so null values must be handled by the caller.
 */
public interface Serializer <T> {

    /**
     * Return a non-<code>null</code> object that is the result of the serialization according to the method params.
     * 
     * @param type type of the field (non-<code>null</code>)
     * @param value value contained (non-<code>null</code>)
     * @param io object able to perform the serialization (non-<code>null</code>)
     * @param writeTypes <code>true</code> if types should be written to the returned object, or <code>false</code> to omit them
     * @return serialization corresponding to the specified parameters
     */
    T write(Type type, Object value, TypedStringIO io, boolean writeTypes);

    /**
     * Read data of the specified type from the provided object.
     * 
     * @param type local type of the value to read (non-<code>null</code>)
     * @param data object to read (non-<code>null</code>)
     * @param io object able to perform the serialization (non-<code>null</code>)
     * @param readTypes <code>true</code> if types are present (or optional presence) in the parsed structure
     * @return an object of the type corresponding to <code>type</code> (and <code>readTypes</code>), possibly relying on <code>data</code>'s type
     */
    Object read(Type type, T data, TypedStringIO io, boolean readTypes);

}
