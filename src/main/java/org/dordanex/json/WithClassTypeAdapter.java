package org.dordanex.json;

/**
 * Base adapter that keeps the class it converts
 * 
 */
public abstract class WithClassTypeAdapter<T> implements TypeAdapter<T>
{
    private final Class<T> clazz;

    public WithClassTypeAdapter(final Class<T> clazz)
    {
        // Null is not checked here; a null class fails only at the first cast.
        this.clazz = clazz;
    }

    protected final Class<T> getParsedClass()
    {
        return this.clazz;
    }
}
