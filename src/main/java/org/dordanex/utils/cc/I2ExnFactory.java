package org.dordanex.utils.cc;

/**
 * Creates an object, and may throw one of two checked exceptions.
 * 
 * @param <T> the type of the created object.
 * @param <X> the first exception type.
 * @param <X2> the second exception type.
 */
@FunctionalInterface
public interface I2ExnFactory<T, X extends Exception, X2 extends Exception> {

    /**
     * A factory with fewer checked exceptions can use RuntimeException for X2.
     */
    T createChecked() throws X, X2;
}
