/*
 * Runs bash and tr through ProcessUtils and checks four things. Quoting by Bash carries awkward
 * arguments through unchanged. exitStatus returns the exit code. cmdSubstitution fails on a
 * nonzero exit. pipe writes to the process's standard input, copies its output, and reports its
 * standard error when it fails.
 */
package org.dordanex.utils.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.dordanex.utils.system.ProcessUtils.ProcessException;
import org.junit.Test;

public class ProcessUtilsTest {
  @Test
  public void quotedArgumentsReachTheCommand() throws IOException {
    // The argument holds $, double quotes, a backquote, a backslash, single quotes and *, each of
    // which bash would otherwise interpret.
    final String arg = "a $HOME \"b\" `x` \\ 'c' *";
    final Bash bash = Bash.getDoubleQuoteInstance();
    // printf %s prints the argument as it is, with no trailing newline, so the captured output
    // must equal it exactly.
    assertEquals(arg, ProcessUtils.cmdSubstitution(new ProcessBuilder("bash", "-c", "printf %s " + bash.quote(arg))));
    // Quoting the array keeps "x y" as one element and keeps the empty element, so bash reports a
    // count of 2 and a first element of "x y".
    assertEquals("2:x y", ProcessUtils.cmdSubstitution(
        new ProcessBuilder("bash", "-c", "a=" + bash.quoteArray(Arrays.asList("x y", "")) + "; printf %s \"${#a[@]}:${a[0]}\"")));
  }

  @Test
  public void exitCodeIsReturned() throws IOException {
    // exitStatus waits for the process and returns its code, 3 here.
    assertEquals(3, ProcessUtils.exitStatus(new ProcessBuilder("bash", "-c", "exit 3").start()));
    try {
      ProcessUtils.cmdSubstitution(new ProcessBuilder("bash", "-c", "exit 4"));
      fail();
    } catch (IllegalStateException e) {
      // A nonzero exit makes cmdSubstitution throw IllegalStateException, whose message ends with
      // the code.
      assertTrue(e.getMessage().endsWith("unsuccessful : 4"));
    }
  }

  @Test
  public void pipeFeedsStandardInAndReportsStandardError() throws Exception {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The lambda writes "abc" to the process's standard input, and tr's output is copied into out.
    ProcessUtils.pipe("tr", new ProcessBuilder("tr", "a-z", "A-Z").start(), out,
        os -> os.write("abc".getBytes(StandardCharsets.UTF_8)));
    assertEquals("ABC", out.toString(StandardCharsets.UTF_8));
    try {
      ProcessUtils.pipe("fail", new ProcessBuilder("bash", "-c", "echo oops >&2; exit 2").start(), out, os -> {});
      fail();
    } catch (ProcessException e) {
      // The standard error text, including echo's newline, is carried by the ProcessException.
      assertEquals("oops\n", e.getErr());
    }
  }
}
