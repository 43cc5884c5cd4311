package org.dordanex.utils.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WatermarkFilterTest {
  @Test
  public void filterReplacesControlAndNonLatinCharacters() {
    WatermarkFilter f = new WatermarkFilter();
    assertEquals("a b\n'c\" \u00e9", f.filter("a\u0007b\r\n\u2019c\u00ab\u20ac\u00e9"));
    assertEquals(2, f.analyse("a\u0007b\nc\td").size());
  }
}
