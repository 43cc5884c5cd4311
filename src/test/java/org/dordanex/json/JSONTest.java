/*
 * Checks that JSON.parse maps each number to the narrowest fitting type (Integer, Long, BigInteger
 * or BigDecimal) and represents null with the JSONObject.NULL sentinel. It also checks that both
 * compact and indented output parse back to an equal object, and that a trailing comma is rejected
 * with JSONException.
 */
package org.dordanex.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.Test;

public class JSONTest {
  @Test
  public void roundTrip() {
    String text = "{\"a\":[1,{\"b\":null},\"x\\\"y\\n\"],\"big\":123456789012345678901234567890,"
        + "\"l\":12345678901,\"d\":-1.5e3,\"t\":true,\"o\":{}}";
    JSONObject o = (JSONObject) JSON.parse(text);
    assertEquals(Integer.valueOf(1), o.getJSONArray("a").get(0));
    // assertSame: JSON null is the shared JSONObject.NULL instance, not Java null.
    assertSame(JSONObject.NULL, o.getJSONArray("a").getJSONObject(1).get("b"));
    assertTrue(o.getJSONArray("a").getJSONObject(1).isNull("b"));
    assertEquals(new BigInteger("123456789012345678901234567890"), o.get("big"));
    // 12345678901 is larger than Integer.MAX_VALUE (2147483647), so it becomes a Long.
    assertEquals(Long.valueOf(12345678901L), o.get("l"));
    assertEquals(new BigDecimal("-1.5e3"), o.get("d"));
    assertEquals(o, JSON.parse(o.toString()));
    assertEquals(o, JSON.parse(o.toString(2)));
    assertEquals("dflt", o.optString("missing", "dflt"));
  }

  @Test(expected = JSONException.class)
  public void badTextIsRefused() {
    JSON.parse("{\"a\":1,}");
  }
}
