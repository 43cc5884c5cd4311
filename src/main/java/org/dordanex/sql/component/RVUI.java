package org.dordanex.sql.component;

/**
 * The raw UI showing row values, made of components of class <code>C</code>.
 * 
 * @param <C> the class of the UI components.
 */
public interface RVUI<C> {
}
