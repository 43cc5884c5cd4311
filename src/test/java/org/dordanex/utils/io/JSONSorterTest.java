/*
 * Checks that JSONSorter rewrites JSON with the keys of every object sorted, at every nesting
 * level. Array order and the null inside the array are kept.
 */
package org.dordanex.utils.io;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

import com.google.gson.GsonBuilder;

public class JSONSorterTest {
  @Test
  public void sortsKeysAtEveryLevel() throws Exception {
    StringWriter out = new StringWriter();
    // The reader and the writer are passed as suppliers rather than as open streams.
    JSONSorter.sort(new GsonBuilder().serializeNulls().create(),
        () -> new StringReader("{\"b\":{\"d\":1,\"c\":[2,null]},\"a\":\"x\"}"), () -> out);
    assertEquals("{\"a\":\"x\",\"b\":{\"c\":[2,null],\"d\":1}}", out.toString());
  }
}
