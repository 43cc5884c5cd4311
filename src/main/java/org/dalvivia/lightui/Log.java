/*
 * Gives every caller the same java.util.logging logger, created once when the class loads.
 */
package org.dalvivia.lightui;

import java.util.logging.Logger;

/**
 * The logger of LightUI.
 */
public class Log {

    private static final Logger LOGGER = Logger.getLogger("org.dalvivia.lightui");

    public static Logger get() {
        return LOGGER;
    }
}
