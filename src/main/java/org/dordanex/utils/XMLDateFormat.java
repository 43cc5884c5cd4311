package org.dordanex.utils;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats and parses {@link Date}s in the XML Schema <code>dateTime</code> form, e.g.
 * <code>2024-03-01T14:05:00.250+01:00</code>. Dates are formatted in the default time zone; a
 * parsed text without offset is taken in the default time zone.
 */
public class XMLDateFormat extends Format {

	private static final long serialVersionUID=1L;

	/**
	 * Always three fraction digits, and XXX writes "Z" for a zero offset, e.g.
	 * 2024-03-01T13:05:00.250Z when the default zone is UTC.
	 */
	private static final DateTimeFormatter FORMATTER=DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSXXX");

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		final Instant instant;
		if (obj instanceof Date)
			instant=((Date)obj).toInstant();
		else if (obj instanceof Calendar)
			instant=((Calendar)obj).toInstant();
		else
			throw new IllegalArgumentException("Not a date : "+obj);
		// A Calendar's own time zone is dropped; only its instant is kept and shown in the default
		// zone.
		return toAppendTo.append(FORMATTER.format(OffsetDateTime.ofInstant(instant, ZoneId.systemDefault())));
	}

	@Override
	public Date parseObject(String source, ParsePosition pos) {
		final TemporalAccessor parsed;
		try {
			// This reads from pos's index and may stop before the end of the text. The offset and
			// fraction are optional, and a fraction may have any length.
			parsed=DateTimeFormatter.ISO_DATE_TIME.parse(source, pos);
		} catch (DateTimeParseException e) {
			pos.setErrorIndex(e.getErrorIndex());
			// A null result with an error index is how Format reports failure; parseObject(String)
			// turns it into a ParseException.
			return null;
		}
		// With an offset the instant is exact. Without one, e.g. "2024-03-01T14:05:00", the local
		// time is placed in the default zone, and atZone() shifts times that fall in a DST gap.
		final Instant instant=parsed.isSupported(ChronoField.OFFSET_SECONDS)?Instant.from(parsed):LocalDateTime.from(parsed).atZone(ZoneId.systemDefault()).toInstant();
		return Date.from(instant);
	}
}
