package org.dordanex.json;

/**
 * An interface to define that an object can be jsonWritable and fill from a {@link JSONObject}
 * 
 */
public interface JSONAble
{
    /**
     * Write the object to a {@link JSONObject}
     */
    JSONObject toJSON();

    /**
     * Fill this object from the {@link JSONObject}
     * 
     * @param obj
     */
    void fromJSON(final JSONObject obj);

}
