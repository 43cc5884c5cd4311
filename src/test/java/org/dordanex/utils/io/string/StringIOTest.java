/*
 * Checks that DateTimeStringIO's basic ISO forms, written without separators, give back local
 * date-times and parse offsets. Also checks that NumberStringIO.Format refuses a parsed value that
 * does not fit Integer.
 */
package org.dordanex.utils.io.string;

import static org.junit.Assert.assertEquals;

import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

import org.junit.Test;

public class StringIOTest {
  @Test
  public void basicISODatesRoundTrip() {
    final LocalDateTime dt = LocalDateTime.of(2024, 3, 1, 14, 5, 7, 250_000_000);
    // The fraction of 250 million nanoseconds is written as .25, with the trailing zero dropped.
    assertEquals("20240301T140507.25", DateTimeStringIO.getLocalDateTime(true).toString(dt));
    assertEquals(dt, DateTimeStringIO.getLocalDateTime(true).fromString("20240301T140507.25"));
    // The string has no fraction, so the parsed value has a nanosecond of 0. +0100 becomes an
    // offset of one hour.
    assertEquals(OffsetDateTime.of(dt.withNano(0), ZoneOffset.ofHours(1)),
        DateTimeStringIO.getOffsetDateTime(true).fromString("20240301T140507+0100"));
  }

  @Test
  public void formattedNumbersMustFitTheirClass() {
    final NumberStringIO<Integer> io = new NumberStringIO.Format<>(Integer.class, NumberFormat.getInstance(Locale.US));
    assertEquals(Integer.valueOf(1234), io.fromString("1,234"));
    // "1.5" has a fraction, and 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647). Each
    // must throw ArithmeticException.
    for (String tooPrecise : new String[] { "1.5", "3,000,000,000" }) {
      try {
        io.fromString(tooPrecise);
        // AssertionError is not caught by the catch below, so the test fails if parsing succeeds.
        throw new AssertionError(tooPrecise);
      } catch (ArithmeticException e) {
        // expected
      }
    }
  }
}
