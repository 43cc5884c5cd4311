/*
 * Minimal text sink: print returns the printer for chaining, println ends a line, and close
 * releases the target.
 */
package org.dordanex.utils.io;

import java.io.IOException;

/**
 * A class to append to something.
 *
 */
public interface Printer {
  public Printer print(String s) throws IOException;

  public void println(String s) throws IOException;

  public void println() throws IOException;

  public abstract void close() throws IOException;
}
