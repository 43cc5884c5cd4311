/*
 * Contract handing a throwable, two labels and a parent of type C to a handler that completes
 * asynchronously with a Boolean.
 */
package org.dordanex.utils;

import java.util.concurrent.CompletableFuture;

public interface ThrowableHandlerUI<C> {
  CompletableFuture<Boolean> handle(C parent, String labelLeft, String labelRight, Throwable th);
}
