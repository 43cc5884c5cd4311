/*
 * Provides per-locale translators for the SQL framework's messages, built through the inherited
 * factory with this class's private constructor.
 */
package org.dordanex.sql;

import java.util.Locale;

/**
 * The translations of the SQL framework messages.
 */
public class TM extends org.dordanex.utils.i18n.TM {

    public static TM getInstance() {
        return getInstance(Locale.getDefault());
    }

    public static TM getInstance(final Locale l) {
        return getInstance(TM.class, l, TM::new);
    }

    /**
     * Uses the default locale as read at each call.
     */
    public static String tr(final String key, final Object... args) {
        return getInstance().translate(key, args);
    }

    private TM(final Locale l) {
        super(l);
    }
}
