package org.dordanex.utils.i18n;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Translation manager: the messages of a bundle for one locale. A key missing from the bundle is
 * returned as is.
 */
public class TM {

    /**
     * The key is the pair of class and locale, so TM and a subclass get separate instances for the
     * same locale. List.of rejects a null locale with NullPointerException.
     */
    private static final Map<List<Object>, TM> INSTANCES = new ConcurrentHashMap<>();

    public static TM getInstance() {
        // The default locale is read on each call, so after Locale.setDefault this returns another
        // instance.
        return getInstance(Locale.getDefault());
    }

    public static TM getInstance(final Locale l) {
        return getInstance(TM.class, l, TM::new);
    }

    /**
     * @return the one instance of class <code>c</code> for <code>l</code>, made by <code>create</code>.
     */
    protected static <T extends TM> T getInstance(final Class<T> c, final Locale l, final Function<Locale, T> create) {
        // create runs at most once per key. If it returns an instance of another class, the cast
        // throws ClassCastException.
        return c.cast(INSTANCES.computeIfAbsent(List.of(c, l), k -> create.apply(l)));
    }

    public static String tr(final String key, final Object... args) {
        return getInstance().translate(key, args);
    }

    public static String tr(final Locale l, final String key, final Object... args) {
        return getInstance(l).translate(key, args);
    }

    private final Locale locale;
    private final ResourceBundle bundle;

    /**
     * The bundle "translation.messages" beside the class of this instance.
     */
    protected TM(final Locale l) {
        this.locale = l;
        ResourceBundle b;
        try {
            // The name comes from the runtime class's package, so a subclass in another package
            // reads its own bundle.
            b = ResourceBundle.getBundle(this.getClass().getPackage().getName() + ".translation.messages", l, this.getClass().getClassLoader());
        } catch (MissingResourceException e) {
            // Without a bundle, every key is returned as is.
            b = null;
        }
        this.bundle = b;
    }

    public final Locale getLocale() {
        return this.locale;
    }

    /**
     * Translate a key.
     * 
     * @param key the key of the message.
     * @param args the arguments of the message, see {@link MessageFormat}.
     * @return the message, or the key if the bundle lacks it.
     */
    public final String translate(final String key, final Object... args) {
        final String pattern = this.bundle != null && this.bundle.containsKey(key) ? this.bundle.getString(key) : key;
        // Without args, the pattern skips MessageFormat, so quotes and braces stay literal. With
        // args, a single quote must be doubled, or "it's {0}" loses its quote.
        if (args == null || args.length == 0) {
            return pattern;
        }
        return new MessageFormat(pattern, this.locale).format(args);
    }
}
