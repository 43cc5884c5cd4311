package org.dordanex.sql.element.script;

/**
 * Three constants, each naming how a link of unknown emptiness is treated.
 */
public enum KnownEmptyMode {
    EMPTY_IF_UNKNOWN,
    EXCLUDE_IF_UNKNOWN,
    FAIL_IF_UNKNOWN
}
