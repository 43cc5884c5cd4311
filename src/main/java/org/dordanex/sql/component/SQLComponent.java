package org.dordanex.sql.component;

/**
 * A form editing the rows of an element, made by a component factory for an UI type.
 */
public abstract class SQLComponent {
}
