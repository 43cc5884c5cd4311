/*
 * Formats and parses java.time values with a DateTimeFormatter, pairing a cast function used on
 * output with a TemporalQuery used on input. Static factories build instances for local
 * date-times, dates, times and offset date-times. Eight shared instances cover the basic forms
 * from TimeUtils and the extended ISO forms, and the get methods pick one with a boolean flag. The
 * offset-to-zoned variant writes an OffsetDateTime as a ZonedDateTime in a chosen zone and reads
 * it back through ZonedDateTime to an OffsetDateTime.
 */
package org.dordanex.utils.io.string;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQuery;
import java.util.function.Function;

import org.dordanex.utils.TimeUtils;

public class DateTimeStringIO<R extends Temporal> implements StringIO {

	public static DateTimeStringIO<LocalDateTime> createLocalDateTimeIO(DateTimeFormatter fmt) {
		return new DateTimeStringIO<>(LocalDateTime.class, fmt, LocalDateTime::from);
	}

	public static DateTimeStringIO<OffsetDateTime> createOffsetDateTimeIO(DateTimeFormatter fmt) {
		return new DateTimeStringIO<>(OffsetDateTime.class, fmt, OffsetDateTime::from);
	}

	public static DateTimeStringIO<LocalDate> createLocalDateIO(DateTimeFormatter fmt) {
		return new DateTimeStringIO<>(LocalDate.class, fmt, LocalDate::from);
	}

	public static DateTimeStringIO<LocalTime> createLocalTimeIO(DateTimeFormatter fmt) {
		return new DateTimeStringIO<>(LocalTime.class, fmt, LocalTime::from);
	}

	public static DateTimeStringIO<OffsetDateTime> createOffsetToZonedDateTimeIO(DateTimeFormatter fmt) {
		// The JVM default zone is read once, when this factory runs, and is then fixed for the
		// returned instance.
		return createOffsetToZonedDateTimeIO(fmt, ZoneId.systemDefault());
	}

	public static DateTimeStringIO<OffsetDateTime> createOffsetToZonedDateTimeIO(DateTimeFormatter fmt, ZoneId tz) {
		// On output the value moves to the same instant in tz before formatting, e.g. 12:00+00:00
		// in Europe/Paris in winter prints as 13:00+01:00. On input the text must resolve to a
		// ZonedDateTime, so the formatter has to yield a zone or offset.
		return new DateTimeStringIO<>(o -> ((OffsetDateTime)o).atZoneSameInstant(tz), fmt, t -> ZonedDateTime.from(t).toOffsetDateTime());
	}

	
	private static final DateTimeStringIO<LocalDateTime> BASIC_LOCAL_DT=createLocalDateTimeIO(TimeUtils.BASIC_ISO_LOCAL_DATE_TIME);
	private static final DateTimeStringIO<LocalDateTime> EXT_LOCAL_DT=createLocalDateTimeIO(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
	private static final DateTimeStringIO<OffsetDateTime> BASIC_OFFSET_DT=createOffsetDateTimeIO(TimeUtils.BASIC_ISO_OFFSET_DATE_TIME);
	private static final DateTimeStringIO<OffsetDateTime> EXT_OFFSET_DT=createOffsetDateTimeIO(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	private static final DateTimeStringIO<LocalDate> BASIC_LOCAL_DATE=createLocalDateIO(TimeUtils.BASIC_ISO_LOCAL_DATE);
	private static final DateTimeStringIO<LocalDate> EXT_LOCAL_DATE=createLocalDateIO(DateTimeFormatter.ISO_LOCAL_DATE);
	private static final DateTimeStringIO<LocalTime> BASIC_LOCAL_TIME=createLocalTimeIO(TimeUtils.BASIC_ISO_LOCAL_TIME);
	private static final DateTimeStringIO<LocalTime> EXT_LOCAL_TIME=createLocalTimeIO(DateTimeFormatter.ISO_LOCAL_TIME);

	/**
	 * true selects the TimeUtils basic formatter and false the extended DateTimeFormatter ISO
	 * constant; every call returns the same shared instance.
	 */
	public static DateTimeStringIO<LocalDateTime> getLocalDateTime(boolean basic) {
		return basic?BASIC_LOCAL_DT:EXT_LOCAL_DT;
	}

	public static DateTimeStringIO<OffsetDateTime> getOffsetDateTime(boolean basic) {
		return basic?BASIC_OFFSET_DT:EXT_OFFSET_DT;
	}

	public static DateTimeStringIO<LocalDate> getLocalDate(boolean basic) {
		return basic?BASIC_LOCAL_DATE:EXT_LOCAL_DATE;
	}

	public static DateTimeStringIO<LocalTime> getLocalTime(boolean basic) {
		return basic?BASIC_LOCAL_TIME:EXT_LOCAL_TIME;
	}

	/**
	 * Applied in toString to turn the incoming Object into something the formatter can read.
	 */
	private final Function<Object, ? extends TemporalAccessor> cast;
	private final DateTimeFormatter fmt;
	private final TemporalQuery<R> query;

	public DateTimeStringIO(Class<R> clazz, DateTimeFormatter fmt, TemporalQuery<R> query) {
		// Builds the cast from Class.cast, so toString accepts only instances of clazz and throws
		// ClassCastException for others.
		this(clazz::cast, fmt, query);
	}

	public DateTimeStringIO(Function<Object, ? extends TemporalAccessor> cast, DateTimeFormatter fmt, TemporalQuery<R> query) {
		this.cast=cast;
		this.fmt=fmt;
		this.query=query;
	}

	@Override
	public final String toString(Object o) {
		return fmt.format(cast.apply(o));
	}

	@Override
	public final R fromString(String s) {
		// DateTimeFormatter.parse with a query throws DateTimeParseException when the text does
		// not match or the parsed fields cannot build R.
		return fmt.parse(s, query);
	}

}
