package org.dordanex.sql;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The translations of the SQL framework messages.
 */
public class TM extends org.dordanex.utils.i18n.TM {

    private static final Map<Locale, TM> INSTANCES = new ConcurrentHashMap<>();

    public static TM getInstance() {
        return getInstance(Locale.getDefault());
    }

    public static TM getInstance(final Locale l) {
        return INSTANCES.computeIfAbsent(l, loc -> new TM(loc));
    }

    public static String tr(final String key, final Object... args) {
        return getInstance().translate(key, args);
    }

    private TM(final Locale l) {
        super(TM.class.getPackage().getName() + ".translation.messages", l);
    }
}
