/*
 * Contract for reporting a throwable with an info string and getting back a boolean result.
 */
package org.dordanex.utils;

public interface ThrowableHandler {
  boolean handle(String info, Throwable th);
}
