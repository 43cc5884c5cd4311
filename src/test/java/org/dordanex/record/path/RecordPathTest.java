/*
 * Checks the text form of a RecordPath: > enters a field, [2] indexes a list, and a referent step
 * prints its two arguments in reverse order, each after <. Parsing that text must give back an
 * equal path.
 */
package org.dordanex.record.path;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordPathTest {
  @Test
  public void pathPrintedAndParsedBack() {
    final RecordPath p = RecordPath.create(RecordStep.create("invoice", "lines", 2), RecordStep.createReferent("payment", "invoice"), RecordStep.create("amount"));
    assertEquals(">invoice>lines[2]<invoice<payment>amount", p.asString());
    assertEquals(p, RecordPath.fromString(p.asString()));
  }
}
