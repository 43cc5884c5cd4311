/*
 * Adapts a PrintStream to Printer by forwarding each call; close closes the wrapped stream,
 * System.out included if that was passed.
 */
package org.dordanex.utils.io;

import java.io.IOException;
import java.io.PrintStream;

/**
 * A straightforward implementation of {@link Printer} using printStream.
 */
public class PrintStreamPrinter implements Printer {
  private final PrintStream printStream;

  public PrintStreamPrinter(PrintStream out) {
    this.printStream = out;
  }

  @Override
  public final PrintStreamPrinter print(String s) throws IOException {
    // PrintStream reports failures through checkError instead of throwing, so no IOException
    // reaches callers from the stream.
    printStream.print(s);
    return this;
  }

  @Override
  public final void println(String s) throws IOException {
    printStream.println(s);
  }

  @Override
  public final void println() throws IOException {
    printStream.println();
  }

  @Override
  public void close() throws IOException {
    printStream.close();
  }
}
