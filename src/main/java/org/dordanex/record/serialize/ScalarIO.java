/*
 * Turns scalar record values into strings and back by looking up a StringIO converter for each
 * Type. The converters are built once in a static block into an unmodifiable map, and one shared
 * instance wraps that map. LocalizedScalarIO also uses this map as a fallback. toString and
 * fromString pass null through unchanged and throw IllegalArgumentException for a type with no
 * converter.
 */
package org.dordanex.record.serialize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.dordanex.record.spec.Type;
import org.dordanex.utils.io.string.BooleanStringIO;
import org.dordanex.utils.io.string.DateTimeStringIO;
import org.dordanex.utils.io.string.NumberStringIO;
import org.dordanex.utils.io.string.StringIO;
import org.dordanex.utils.io.string.StringStringIO;

/**
 * Ready-to-use {@link TypedStringIO} implementation covering most common scalar types
 * <p/>
 * This class does not check plausible discrepancies between the corresponding Java class and the {@link Type} passed for serialization.
 */
public final class ScalarIO implements TypedStringIO {
    /**
     * Package-private so LocalizedScalarIO can fall back to these converters for types its
     * localized map lacks, such as STRING.
     */
    static final Map<Type, StringIO> STRINGIO_MAP;
    static {
        Map<Type, StringIO> mutableMap = new HashMap<>();
        mutableMap.put(Type.STRING, StringStringIO.getInstance());
        mutableMap.put(Type.INTEGER, NumberStringIO.getLong());
        mutableMap.put(Type.DECIMAL, NumberStringIO.getBigDecimal());
        mutableMap.put(Type.FLOAT, NumberStringIO.getDouble());
        mutableMap.put(Type.BOOLEAN, BooleanStringIO.getInstance());
        mutableMap.put(Type.OFFSET_DATETIME, DateTimeStringIO.getOffsetDateTime(true));
        mutableMap.put(Type.DATETIME, DateTimeStringIO.getLocalDateTime(true));
        mutableMap.put(Type.DATE, DateTimeStringIO.getLocalDate(true));
        mutableMap.put(Type.TIME, DateTimeStringIO.getLocalTime(true));
        STRINGIO_MAP = Collections.unmodifiableMap(mutableMap);
    }

    /**
     * Static initializers run in textual order, so this must stay below the static block; placed
     * above it, the instance would capture a null map.
     */
    private static final ScalarIO INSTANCE = new ScalarIO(STRINGIO_MAP);

    /**
     * Return an instance
     *
     * @return the shared instance
     */
    public static TypedStringIO getInstance() {
        return INSTANCE;
    }

    private final Map<Type, StringIO> ioMap;

    private ScalarIO(final Map<Type, StringIO> ioMap) {
        this.ioMap = ioMap;
    }

    private StringIO getStringIO(Type t) {
        StringIO res = ioMap.get(t);
        if (res == null) {
            throw new IllegalArgumentException("Unsupported type : " + t);
        }
        return res;
    }

    @Override
    public String toString(Type t, Object o) {
        // The null check comes before the lookup, so a null value yields null even for an
        // unsupported type instead of throwing.
        if (o == null) {
            return null;
        }
        return getStringIO(t).toString(o);
    }

    @Override
    public Object fromString(String s, Type t) {
        if (s == null) {
            return null;
        }
        return getStringIO(t).fromString(s);
    }
}
