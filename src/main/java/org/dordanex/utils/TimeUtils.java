/*
 * Holds ready-made ISO 8601 basic-format formatters, which have no separators. They are built by
 * stacking: the date and time formatters are appended into the date-time one, which is then
 * appended, with an offset, into the offset one. Static fields initialize in textual order, so
 * each composite must stay below the formatters it appends. Strict resolving rejects impossible
 * dates such as 20240230. When parsing, the seconds and their fraction are optional, and a zero
 * offset prints as Z.
 */
package org.dordanex.utils;

import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.format.SignStyle;
import java.time.temporal.ChronoField;

/**
 * Date and time helpers.
 */
public class TimeUtils {

	/** ISO 8601 basic date, e.g. <code>20240301</code>. */
	public static final DateTimeFormatter BASIC_ISO_LOCAL_DATE=new DateTimeFormatterBuilder().appendValue(ChronoField.YEAR, 4, 10, SignStyle.EXCEEDS_PAD).appendValue(ChronoField.MONTH_OF_YEAR, 2)
			.appendValue(ChronoField.DAY_OF_MONTH, 2).toFormatter().withResolverStyle(ResolverStyle.STRICT).withChronology(IsoChronology.INSTANCE);

	/** ISO 8601 basic time, e.g. <code>140500</code> or <code>140500.25</code>. */
	public static final DateTimeFormatter BASIC_ISO_LOCAL_TIME=new DateTimeFormatterBuilder().appendValue(ChronoField.HOUR_OF_DAY, 2).appendValue(ChronoField.MINUTE_OF_HOUR, 2).optionalStart()
			.appendValue(ChronoField.SECOND_OF_MINUTE, 2).optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).toFormatter().withResolverStyle(ResolverStyle.STRICT);

	/** ISO 8601 basic date and time, e.g. <code>20240301T140500</code>. */
	public static final DateTimeFormatter BASIC_ISO_LOCAL_DATE_TIME=new DateTimeFormatterBuilder().append(BASIC_ISO_LOCAL_DATE).appendLiteral('T').append(BASIC_ISO_LOCAL_TIME).toFormatter()
			.withResolverStyle(ResolverStyle.STRICT).withChronology(IsoChronology.INSTANCE);

	/** ISO 8601 basic date and time with offset, e.g. <code>20240301T140500+0100</code>. */
	public static final DateTimeFormatter BASIC_ISO_OFFSET_DATE_TIME=new DateTimeFormatterBuilder().append(BASIC_ISO_LOCAL_DATE_TIME).appendOffset("+HHMMss", "Z").toFormatter()
			.withResolverStyle(ResolverStyle.STRICT).withChronology(IsoChronology.INSTANCE);

	/**
	 * Private, so the class only holds constants and cannot be instantiated from outside.
	 */
	private TimeUtils() {
	}
}
