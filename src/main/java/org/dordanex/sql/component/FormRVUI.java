package org.dordanex.sql.component;

/**
 * A form laying out a raw {@link RVUI}.
 * 
 * @param <C> the class of the UI components.
 */
public interface FormRVUI<C> {

    /**
     * Makes the forms of an UI provider.
     * 
     * @param <C> the class of the UI components.
     */
    public static interface FormRVUIConstructor<C> {
    }
}
