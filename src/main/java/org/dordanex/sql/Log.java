package org.dordanex.sql;

import java.util.logging.Logger;

/**
 * The log of the SQL framework.
 */
public final class Log {

    /**
     * Named after this package, so the level and handlers set on that package apply to the
     * framework's messages.
     */
    private static final Logger LOGGER = Logger.getLogger(Log.class.getPackage().getName());

    private Log() {
    }

    public static Logger get() {
        return LOGGER;
    }
}
