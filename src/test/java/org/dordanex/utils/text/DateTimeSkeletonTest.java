/*
 * Checks that DateProp skeletons resolve to Java patterns that depend on the locale. It also
 * checks that components holding quoted literals convert back to a Java pattern, and that the
 * resulting formatter writes a Portuguese long date.
 */
package org.dordanex.utils.text;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.util.Locale;

import org.junit.Test;

public class DateTimeSkeletonTest {
  @Test
  public void skeletonGivesLocalePattern() {
    // France puts the day first and the US the month first, both as two digits with a four-digit
    // year.
    assertEquals("dd/MM/yyyy", DateProp.SHORT_DATE_SKELETON.getBestJavaPattern(Locale.FRANCE));
    assertEquals("MM/dd/yyyy", DateProp.SHORT_DATE_SKELETON.getBestJavaPattern(Locale.US));
    assertEquals("HH:mm:ss", DateProp.TIME_SKELETON.getBestJavaPattern(Locale.FRANCE));
  }

  @Test
  public void quotedLiteralsBecomeLiterals() {
    final Locale pt = new Locale("pt", "BR");
    final DateTimeFormat fmt = DateProp.LONG_DATE_SKELETON.getBestPattern(pt);
    // The best pattern keeps "de" quoted, so it is written as text rather than read as pattern
    // letters.
    assertEquals("EEEE, dd 'de' MMMM 'de' yyyy", DateProp.LONG_DATE_SKELETON.getBestJavaPattern(pt));
    // the quoted "de" and the text around it come back as literals, written quoted
    assertEquals("EEEE', 'dd' de 'MMMM' de 'yyyy", DateProp.toJavaPattern(fmt.getComponents()));
    // The formatter writes the names of the day and the month in Portuguese, with the day as two
    // digits.
    assertEquals("sexta-feira, 01 de março de 2024",
        DateProp.LONG_DATE_SKELETON.createBestJavaFormatter(pt).format(LocalDate.of(2024, 3, 1)));
  }
}
