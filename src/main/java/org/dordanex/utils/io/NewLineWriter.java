/*
 * Adds line writing and the Printer methods to a FilterWriter, appending a fixed separator that
 * the caller picks or the JVM's line.separator supplies; all text goes to the wrapped writer, and
 * close comes from FilterWriter.
 */
package org.dordanex.utils.io;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A special purpose writer, to know which strings constitute a new line.
 */
public class NewLineWriter extends FilterWriter implements Printer {
  private final String lineSep;

  public NewLineWriter(Writer out) {
    // The property is read once here, so later changes to it don't affect this writer.
    this(out, System.getProperty("line.separator"));
  }

  public NewLineWriter(Writer out, String lineSep) {
    super(out);
    this.lineSep = lineSep;
  }

  public final String getLineSeparator() {
    return lineSep;
  }

  public final void writeln(String s) throws IOException {
    this.write(s);
    this.newLine();
  }

  public final void newLine() throws IOException {
    write(lineSep);
  }

  @Override
  public final NewLineWriter print(String s) throws IOException {
    this.write(s);
    return this;
  }

  @Override
  public final void println(String s) throws IOException {
    this.writeln(s);
  }

  @Override
  public final void println() throws IOException {
    this.newLine();
  }
}
