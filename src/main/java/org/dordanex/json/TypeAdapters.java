/*
 * Supplies ready-made TypeAdapter instances that turn values into JSON-friendly objects and back.
 * String, Boolean, Integer and Color each have one shared adapter returned by a getter. Enums and
 * java.text.Format get a new adapter for each factory call, which captures the class or Format it
 * was given. Errors in fromJSON are thrown as unchecked exceptions rather than returned as null.
 */
package org.dordanex.json;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.Format;
import java.text.ParseException;

/**
 * This class holds different implementation of common conversions
 * 
 */
public final class TypeAdapters
{
    /**
     * Private constructor: the class only hosts static members and nested adapters, so it is never
     * instantiated.
     */
    private TypeAdapters()
    {
    }

    /**
     * Passes values through unchanged, mapping null to {@link JSONObject#NULL} and back
     */
    public static final class IdentityTypeAdapter<T> extends WithClassTypeAdapter<T>
    {
        public IdentityTypeAdapter(final Class<T> clazz)
        {
            super(clazz);
        }

        @Override
        public T fromJSON(final Object o)
        {
            // JSONObject.NULL is matched by identity and turned back into null. Any other value
            // must already be an instance of the stored class, or the cast throws
            // ClassCastException.
            return o == JSONObject.NULL ? null : getParsedClass().cast(o);
        }

        @Override
        public Object toJSON(final T o)
        {
            // Null becomes the JSONObject.NULL sentinel so that an absent value is written as an
            // explicit JSON null; other values pass through unchanged.
            return o == null ? JSONObject.NULL : o;
        }
    }

    /**
     * One shared instance is enough because the adapter holds only its class.
     */
    private static final TypeAdapter<Boolean> BOOLEAN_ADAPTER = new IdentityTypeAdapter<Boolean>(Boolean.class);

    private static final TypeAdapter<String> STRING_ADAPTER = new IdentityTypeAdapter<String>(String.class);

    /**
     * Return an Adapter for String
     */
    public static final TypeAdapter<String> getStringAdapter()
    {
        return STRING_ADAPTER;
    }

    /**
     * Return an Adapter for Boolean
     */
    public static final TypeAdapter<Boolean> getBooleanAdapter()
    {
        return BOOLEAN_ADAPTER;
    }

    /**
     * Unlike the identity adapters, this adapter does not map null to JSONObject.NULL in either
     * direction.
     */
    private static final TypeAdapter<Integer> INT_ADAPTER = new TypeAdapter<Integer>()
    {
        @Override
        public Object toJSON(final Integer o)
        {
            return o;
        }

        @Override
        public Integer fromJSON(final Object o)
        {
            if (o instanceof Integer)
            {
                return (Integer) o;
            }
            else
            {
                // Other numbers are narrowed exactly: BigDecimal and BigInteger use intValueExact,
                // and anything else is cast to Long and checked by Math.toIntExact. Out-of-range
                // values, or a BigDecimal with a fraction, throw ArithmeticException, and other
                // types throw ClassCastException; for example, Long 5 gives 5 while Long
                // 3000000000 throws.
                return o instanceof BigDecimal ? ((BigDecimal) o).intValueExact() : o instanceof BigInteger ? ((BigInteger) o).intValueExact()
                        : Math.toIntExact((Long) o);
            }

        }
    };

    /**
     * Return an Adapter for Integer
     */
    public static final TypeAdapter<Integer> getIntAdapter()
    {
        return INT_ADAPTER;
    }

    private static final TypeAdapter<Color> COLOR_ADAPTER = new TypeAdapter<Color>()
    {
        private static final char SHARP = '#';

        @Override
        public Color fromJSON(final Object o)
        {
            // Only text starting with '#' is accepted, so decimal or octal forms that Color.decode
            // could otherwise read are rejected.
            if (o.toString().charAt(0) != SHARP)
            {
                throw new IllegalArgumentException("Not a Color : " + o);
            }
            return Color.decode(o.toString());
        }

        @Override
        public Object toJSON(final Color o)
        {
            // getRGB packs alpha into the top byte, so an opaque color gives eight hex digits;
            // Color.RED gives ffff0000.
            String hexString = Integer.toHexString(o.getRGB());
            if (hexString.length() > 6)
            {
                // Dropping the two alpha digits leaves the RGB part, turning ffff0000 into ff0000
                // and the output into "#ff0000". Color.decode then rebuilds an opaque color.
                hexString = hexString.substring(2, hexString.length());
            }
            return SHARP + hexString;
        }
    };

    /**
     * Return an Adapter for Color
     */
    public static final TypeAdapter<Color> getColorAdapter()
    {
        return COLOR_ADAPTER;
    }

    /**
     * Return an Adapter for ENUM
     */
    public static <E extends Enum<E>> TypeAdapter<E> forEnum(final Class<E> clazz)
    {
        return new TypeAdapter<E>()
        {
            @Override
            public E fromJSON(final Object o)
            {
                // Lookup is by exact constant name, and an unknown name makes Enum.valueOf throw
                // IllegalArgumentException.
                return Enum.valueOf(clazz, o.toString());
            }

            @Override
            public Object toJSON(final E o)
            {
                return o.name();
            }
        };
    }

    /**
     * Return an Adapter for ENUM
     */
    public static <E extends Enum<E>> TypeAdapter<E> forEnumLowerCase(final Class<E> clazz)
    {
        return new TypeAdapter<E>()
        {
            @Override
            public E fromJSON(final Object o)
            {
                // Input is upper-cased before lookup, so "field" and "FIELD" both resolve, but
                // only constants whose names are entirely upper case can be found.
                return Enum.valueOf(clazz, o.toString().toUpperCase());
            }

            @Override
            public Object toJSON(final E o)
            {
                return o.name().toLowerCase();
            }
        };
    }

    /**
     * Return an Adapter for this Format
     */
    public static <E> TypeAdapter<E> fromFormat(final Class<E> clazz, final Format fmt)
    {
        return new TypeAdapter<E>()
        {
            @Override
            public E fromJSON(final Object o)
            {
                // The JSON value must be a String; any other type throws ClassCastException.
                final String sparam = (String) o;
                Object c;
                try
                {
                    c = fmt.parseObject(sparam);
                }
                catch (final ParseException e)
                {
                    // A parse failure becomes an unchecked IllegalArgumentException that keeps the
                    // ParseException as its cause.
                    throw new IllegalArgumentException("The format of  <" + o + "> is not valid", e);
                }
                // The cast checks the parsed result against clazz and throws ClassCastException if
                // the Format produced some other type.
                return clazz.cast(c);
            }

            @Override
            public Object toJSON(final E o)
            {
                return fmt.format(o);
            }
        };
    }
}
