package org.dordanex.json;

/**
 * An interface to convert a Class to a JSONObject Format
 * 
 */
public interface TypeAdapter<T>
{
    /**
     * Result may be any value a JSONObject can hold, such as a String, Number or JSONObject.NULL.
     */
    Object toJSON(T o);

    T fromJSON(Object json);
}
