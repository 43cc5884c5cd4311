package org.dordanex.sql.ui;

/**
 * A kind of user interface (e.g. Swing), which can be seen as an extended <code>MIME-type</code>
 * for components.
 * 
 * @param <C> the class of the UI components.
 */
public interface UIType<C> {
}
