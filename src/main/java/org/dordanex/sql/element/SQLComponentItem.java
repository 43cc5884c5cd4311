package org.dordanex.sql.element;

/**
 * An item of a {@link org.dordanex.sql.component.SQLComponent}.
 */
public interface SQLComponentItem {
}
