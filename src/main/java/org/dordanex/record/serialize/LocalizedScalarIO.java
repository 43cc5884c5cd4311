package org.dordanex.record.serialize;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.dordanex.record.spec.Type;
import org.dordanex.utils.Tuple2;
import org.dordanex.utils.i18n.TM;
import org.dordanex.utils.io.string.BooleanStringIO;
import org.dordanex.utils.io.string.DateTimeStringIO;
import org.dordanex.utils.io.string.NumberStringIO;
import org.dordanex.utils.io.string.StringIO;

/**
 * Localized serialization from/to various scalar types based on specific timezone and locale.
 */
public final class LocalizedScalarIO implements TypedStringIO {
    /**
     * One instance per locale and zone pair, kept for the life of the class. HashMap is not
     * thread-safe, so it is only used inside the synchronized getInstance.
     */
    private static final Map<Tuple2<Locale, ZoneId>, LocalizedScalarIO> INSTANCES = new HashMap<>();

    /**
     * Like {@link #getInstance(Locale, ZoneId)} with the zone specifically set to the system default one
     *
     * @param l locale to used (non-<code>null</code>)
     * @return an instance representing the formatting set, possibly cached
     */
    public static LocalizedScalarIO getInstance(Locale l) {
        // The default zone is read at each call, so if it changes, later calls use a different
        // cached instance.
        return getInstance(l, ZoneId.systemDefault());
    }

    /**
     * Return the localized instance with the requested configuration
     * <p>
     * Timezone and locale can both influence localized value serialization format, including :
     * <ul>
     * <li>words to represent booleans</li>
     * <li>temporal words in the text (such as month names being translated)</li>
     * <li>ordering of date elements</li>
     * </ul>
     *
     * @param l  locale to used (non-<code>null</code>)
     * @param tz configured time zone  (non-<code>null</code>)
     * @return an instance representing the formatting set, possibly cached
     */
    public static synchronized LocalizedScalarIO getInstance(Locale l, ZoneId tz) {
        Tuple2<Locale, ZoneId> key = Tuple2.create(l, tz);
        LocalizedScalarIO res = INSTANCES.get(key);
        if (res == null) {
            res = new LocalizedScalarIO(l, tz);
            INSTANCES.put(key, res);
        }
        return res;
    }

    private final Locale locale;
    private final ZoneId tz;
    private final Map<Type, StringIO> ioMap;

    private LocalizedScalarIO(Locale l, ZoneId tz) {
        locale = l;
        this.tz = tz;
        Map<Type, StringIO> mutableMap = new HashMap<>();
        // Boolean words are the locale's translations of the no/yes keys.
        TM instance = TM.getInstance(l);
        mutableMap.put(Type.BOOLEAN,
                new BooleanStringIO(instance.translate("no_key"), instance.translate("yes_key")));
        mutableMap.put(Type.INTEGER, new NumberStringIO.Format<>(Number.class, NumberFormat.getIntegerInstance(l)));
        mutableMap.put(Type.FLOAT, new NumberStringIO.Format<>(Number.class, NumberFormat.getNumberInstance(l)));
        // DECIMAL is localized only when the locale's format is a DecimalFormat; otherwise
        // getStringIO falls back to ScalarIO. setParseBigDecimal makes parsing return BigDecimal,
        // so no digits are lost to double.
        NumberFormat f = NumberFormat.getInstance(l);
        if (f instanceof DecimalFormat) {
            ((DecimalFormat) f).setParseBigDecimal(true);
            mutableMap.put(Type.DECIMAL, new NumberStringIO.Format<>(BigDecimal.class, f));
        }
        // The LONG time style prints a zone, so offset values are formatted through the configured
        // zone tz. Local types use styles that need no zone.
        mutableMap.put(Type.OFFSET_DATETIME, DateTimeStringIO.createOffsetToZonedDateTimeIO(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG, FormatStyle.LONG).withLocale(l), tz));
        mutableMap.put(Type.DATETIME, DateTimeStringIO
                .createLocalDateTimeIO(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.FULL, FormatStyle.MEDIUM).withLocale(l)));
        mutableMap.put(Type.DATE, DateTimeStringIO.createLocalDateIO(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(l)));
        mutableMap.put(Type.TIME, DateTimeStringIO.createLocalTimeIO(DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM).withLocale(l)));
        // Types not put here, such as STRING, are served by ScalarIO in getStringIO.
        ioMap = Collections.unmodifiableMap(mutableMap);
    }

    /**
     * Return the locale configured for formatting
     *
     * @return a locale instance (non-<code>null</code>)
     */
    public final Locale getLocale() {
        return locale;
    }

    /**
     * Get the time zone to be used when formatting
     *
     * @return a non-<code>null</code> value
     */
    public final ZoneId getZoneId() {
        return tz;
    }

    private StringIO getStringIO(Type t) {
        StringIO res = ioMap.get(t);
        if (res != null) {
            return res;
        }
        res = ScalarIO.STRINGIO_MAP.get(t);
        if (res == null) {
            throw new IllegalArgumentException("Unsupported type : " + t);
        }
        return res;
    }


    @Override
    public String toString(Type t, Object o) {
        // null maps to null in both directions without a type lookup, so an unsupported type goes
        // unnoticed for null values.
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
