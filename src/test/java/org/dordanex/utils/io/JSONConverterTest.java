/*
 * Checks that the date adapter of JSONConverter gets a Date back from its own JSON form and also
 * parses an XML dateTime string with milliseconds and Z. Also checks that getParameterFromJSON
 * treats a key holding null differently from a missing key.
 */
package org.dordanex.utils.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.dordanex.json.JSON;
import org.dordanex.json.JSONObject;
import org.dordanex.json.TypeAdapter;
import org.junit.Test;

public class JSONConverterTest {
  @Test
  public void datesRoundTripAsXMLDateTime() {
    final TypeAdapter<Date> adapter = JSONConverter.getDateAdapter();
    final Date d = new Date(1709298307250L);
    assertEquals(d, adapter.fromJSON(adapter.toJSON(d)));
    // The millisecond count and the string are the same instant in UTC.
    assertEquals(d, adapter.fromJSON("2024-03-01T13:05:07.250Z"));
  }

  @Test
  public void nullAndAbsentParametersDiffer() {
    final JSONObject json = (JSONObject) JSON.parse("{\"a\":null,\"b\":2}");
    // A present key holding null gives null and ignores the default. Only the missing key "c"
    // gives the default 9.
    assertNull(JSONConverter.getParameterFromJSON(json, "a", v -> v, (Object) 9));
    assertEquals((Object) 9, JSONConverter.getParameterFromJSON(json, "c", v -> v, (Object) 9));
    assertEquals((Object) 2, JSONConverter.getParameterFromJSON(json, "b", v -> v, (Object) 9));
  }
}
