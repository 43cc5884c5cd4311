package org.dordanex.utils.text;

import com.ibm.icu.text.DateTimePatternGenerator;

import java.time.format.DateTimeFormatterBuilder;
import java.time.format.SignStyle;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.StringUtils;

/**
 * A property of a date, used as a component of a date-time format.
 */
public final class DateProp extends DateTimeFormatComponent {
	/** The year. */
	public static final DateProp YEAR = new DateProp("year with four digits");

	/** The name of the month. */
	public static final DateProp MONTH_NAME = new DateProp("full name of the month");

	/** The numeric month of the year (starting by '01'). */
	public static final DateProp MONTH_NUMBER = new DateProp("2 digits number of the month (starting at 1)");

	/** The numeric day (in the month). */
	public static final DateProp DAY_IN_MONTH = new DateProp("2 digits day number in the month");

	/** The day of the week (name). */
	public static final DateProp DAY_NAME_IN_WEEK = new DateProp("full name of day");

	/** The hour (in the day). */
	public static final DateProp HOUR = new DateProp("hour in day (00-23)");

	/** The minute (in the hour). */
	public static final DateProp MINUTE = new DateProp("minute in hour");

	/** The second (in minute). */
	public static final DateProp SECOND = new DateProp("second in minute");

	/** The microseconds in the second. */
	public static final DateProp MICROSECOND = new DateProp("microseconds (000000-999999)");

	/** The immutable set of all instances. */
	public static final Set<DateProp> ALL_INSTANCES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(YEAR,
			MONTH_NAME, MONTH_NUMBER, DAY_IN_MONTH, DAY_NAME_IN_WEEK, HOUR, MINUTE, SECOND, MICROSECOND)));

	/** The properties which are sensitive to the locale. */
	public static final Set<DateProp> LOCALE_SENSITIVE_INSTANCES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(MONTH_NAME, DAY_NAME_IN_WEEK)));

	/**
	 * The skeleton of the time.
	 */
	public static final DateTimeSkeleton TIME_SKELETON = DateTimeFormatBuilder.buildSkeleton(HOUR, MINUTE, SECOND);
	
	/**
	 * The skeleton of the short date.
	 */
	public static final DateTimeSkeleton SHORT_DATE_SKELETON = DateTimeFormatBuilder.buildSkeleton(DAY_IN_MONTH, MONTH_NUMBER, YEAR);

	/**
	 * The skeleton of the long date.
	 */
	public static final DateTimeSkeleton LONG_DATE_SKELETON = DateTimeFormatBuilder.buildSkeleton(DAY_NAME_IN_WEEK, DAY_IN_MONTH, MONTH_NAME, YEAR);

	/**
	 * The skeleton of the short datetime.
	 */
	public static final DateTimeSkeleton SHORT_DATETIME_SKELETON = DateTimeFormatBuilder.buildSkeleton(DAY_IN_MONTH, MONTH_NUMBER, YEAR, HOUR, MINUTE);

	/**
	 * The skeleton of the long datetime.
	 */
	public static final DateTimeSkeleton LONG_DATETIME_SKELETON = DateTimeFormatBuilder.buildSkeleton(DAY_NAME_IN_WEEK, DAY_IN_MONTH, MONTH_NAME, YEAR, HOUR, MINUTE, SECOND);

	/**
	 * Only the properties that have a plain java pattern letter sequence; MICROSECOND is kept out
	 * because its pattern is not usable for ICU or for reverse parsing.
	 */
	private static final Map<DateProp, String> JAVA_DATE_SPECS_PURE = new HashMap<>();
	static {
		JAVA_DATE_SPECS_PURE.put(YEAR, "yyyy");
		JAVA_DATE_SPECS_PURE.put(MONTH_NAME, "MMMM");
		JAVA_DATE_SPECS_PURE.put(MONTH_NUMBER, "MM");
		JAVA_DATE_SPECS_PURE.put(DAY_IN_MONTH, "dd");
		JAVA_DATE_SPECS_PURE.put(DAY_NAME_IN_WEEK, "EEEE");

		JAVA_DATE_SPECS_PURE.put(HOUR, "HH");
		JAVA_DATE_SPECS_PURE.put(MINUTE, "mm");
		JAVA_DATE_SPECS_PURE.put(SECOND, "ss");
	}

	/** The java pattern mirror of this class. */
	public static final Map<DateProp, String> DATE_PROP_TO_JAVA;
	static {
		Map<DateProp, String> tmp = new HashMap<>(JAVA_DATE_SPECS_PURE);
		// Milliseconds followed by three literal zeros, so 12.345 seconds prints the fraction as
		// 345000.
		tmp.put(MICROSECOND, "SSS000");

		DATE_PROP_TO_JAVA = Collections.unmodifiableMap(tmp);

		// Only checked when assertions are enabled: every instance must have a pattern.
		assert (DATE_PROP_TO_JAVA.keySet().equals(ALL_INSTANCES));
	}
	/**
	 * Converts to a java.time pattern string.
	 * @param simpleFormat the format to convert.
	 */
	public static String toJavaPattern(List<? extends DateTimeFormatComponent> simpleFormat) {
		// Literal text is single-quoted so its letters are not read as pattern letters.
		return toStringPattern(simpleFormat, DATE_PROP_TO_JAVA::get, StringUtils::singleQuote);
	}

	/**
	 * Converts to a pattern string.
	 * @param simpleFormat the format to convert.
	 * @param datePropToString The function to convert a {@link DateProp} to a String.
	 *      The result <em>must not be</em> <code>null</code>.
	 * @param literalToString The function to convert a plain {@link String} to a String not to be misinterpreted.
	 */
	public static final String toStringPattern(List<? extends DateTimeFormatComponent> simpleFormat, Function<? super DateProp, String> datePropToString, Function<String,String> literalToString) {
		final StringBuilder sb = new StringBuilder(simpleFormat.size() * 6);
		// Consecutive literals are merged and passed through literalToString once, e.g. "a" then
		// "b" gives one quoted "ab".
		final StringBuilder literalText = new StringBuilder(64);
		for (DateTimeFormatComponent p : simpleFormat) {
			if (p instanceof DateTimeFormat.Literal) {
				literalText.append(((DateTimeFormat.Literal)p).getValue());
				continue;
			}
			// A component that is neither a Literal nor a DateProp fails here with
			// ClassCastException.
			final String javaComp = Objects.requireNonNull(datePropToString.apply((DateProp)p));
			if (literalText.length() > 0) {
				sb.append(literalToString.apply(literalText.toString()));
				literalText.setLength(0);
			}
			sb.append(javaComp);
		}
		if (literalText.length() > 0) {
			sb.append(literalToString.apply(literalText.toString()));
		}
		return sb.toString();
	}

	/**
	 * Convert <code>simpleFormat</code> to a {@link DateTimeFormatterBuilder} by 
	 * just mapping {@link DateProp}s to their java.time adequates. 
	 * @param simpleFormat The format to convert.
	 * @throws IllegalArgumentException if a <code>simpleFormat</code> contains a unknown {@link DateProp}.       
	 */
	public static DateTimeFormatterBuilder createJavaFormatterBuilder(List<? extends DateTimeFormatComponent> simpleFormat) {
		DateTimeFormatterBuilder res = new DateTimeFormatterBuilder();
		for (DateTimeFormatComponent p : simpleFormat) {
			if (p instanceof DateTimeFormat.Literal) {
				res.appendLiteral(((DateTimeFormat.Literal)p).getValue());
				continue;
			}
			// Year has at least 4 and at most 19 digits, with a sign only once the year exceeds 4
			// digits, e.g. 10000 prints as +10000.
			if (p == DateProp.YEAR) res.appendValue(ChronoField.YEAR, 4, 19, SignStyle.EXCEEDS_PAD);
			else if (p == DateProp.MONTH_NAME) res.appendText(ChronoField.MONTH_OF_YEAR, TextStyle.FULL);
			else if (p == DateProp.MONTH_NUMBER) res.appendValue(ChronoField.MONTH_OF_YEAR, 2);
			else if (p == DateProp.DAY_IN_MONTH) res.appendValue(ChronoField.DAY_OF_MONTH, 2);
			else if (p == DateProp.DAY_NAME_IN_WEEK) res.appendText(ChronoField.DAY_OF_WEEK, TextStyle.FULL);
			else if (p == DateProp.HOUR) res.appendValue(ChronoField.HOUR_OF_DAY, 2);
			else if (p == DateProp.MINUTE) res.appendValue(ChronoField.MINUTE_OF_HOUR, 2);
			else if (p == DateProp.SECOND) res.appendValue(ChronoField.SECOND_OF_MINUTE, 2);
			else if (p == DateProp.MICROSECOND) res.appendValue(ChronoField.MICRO_OF_SECOND, 6);
			else throw new IllegalArgumentException("Unknown " + p);
		}
		return res;
	}

	/**
	 * Obtain the best pattern for the locale, as generated by ICU
	 * from the requested properties.
	 */
	public static String getBestJavaPattern(List<DateProp> simpleFormat, Locale l) {
		StringBuilder sb = new StringBuilder(128);
		for (DateProp p : simpleFormat) {
			String javaComp = JAVA_DATE_SPECS_PURE.get(p);
			if (javaComp == null) throw new IllegalArgumentException("Unsupported spec : " + p);
			sb.append(javaComp);
		}
		// match the length of all fields
		return DateTimePatternGenerator.getInstance(l).getBestPattern(sb.toString(), 65535);
	}

	/**
	 * Obtain the best pattern for the locale, as generated by ICU
	 * from the requested properties.
	 */
	public static DateTimeFormat getBestPattern(List<DateProp> simpleFormat, Locale l) {
		return parseJavaPattern(getBestJavaPattern(simpleFormat, l));
	}

	static DateTimeFormat parseJavaPattern(String bestPattern) {
		// Splits the pattern into unquoted stretches, matched against the known specs, and quoted
		// stretches, taken as literals; unmatched text between specs becomes a literal.
		final Matcher matcher = REVERSE_SPEC_PATTERN.matcher(bestPattern);
		final Matcher quotedMatcher = StringUtils.SINGLE_QUOTED_PATTERN.matcher(bestPattern);
		final DateTimeFormatBuilder res = new DateTimeFormatBuilder();
		int index = 0;
		while (index < bestPattern.length()) {
			final int quoteIndex = bestPattern.indexOf('\'', index);
			final int endSansQuote = quoteIndex < 0 ? bestPattern.length() : quoteIndex;
			matcher.region(index, endSansQuote);
			while (matcher.find()) {
				if (index < matcher.start()) {
					res.addLiteral(bestPattern.substring(index, matcher.start()));
				}
				res.add(REVERSE_JAVA_SPEC.get(matcher.group()));
				index = matcher.end();
			}
			assert (index <= endSansQuote) : "region() failed";
			if (index < endSansQuote) {
				res.addLiteral(bestPattern.substring(index, endSansQuote));
			}
			index = endSansQuote;

			if (index < bestPattern.length()) {
				quotedMatcher.region(index, bestPattern.length());
				// The quoted string must start right at the quote; an unterminated quote throws
				// IllegalStateException.
				if (quotedMatcher.find() && (quotedMatcher.start() == quotedMatcher.regionStart())) {
					res.addLiteral(StringUtils.unSingleQuote(quotedMatcher));
					index = quotedMatcher.end();
				} else throw new IllegalStateException("Quoted string error : " + bestPattern.substring(quoteIndex));
			}
		}
		return res.build();
	}
	private static final SortedMap<String, DateProp> REVERSE_JAVA_SPEC;
	static {
		// Keys in reverse order put longer specs first among the same letter, e.g. MMMM before MM,
		// so the alternation does not stop on a shorter prefix.
		SortedMap<String, DateProp> m = new TreeMap<String, DateProp>(Collections.reverseOrder());
		REVERSE_JAVA_SPEC = CollectionUtils.invertMap(m, JAVA_DATE_SPECS_PURE);
		// The inversion must be one to one, otherwise a pattern would map back to the wrong
		// property.
		assert (REVERSE_JAVA_SPEC.size() == JAVA_DATE_SPECS_PURE.size()) : "Duplicate values";
		assert (!JAVA_DATE_SPECS_PURE.containsKey(null)) : "Null spec";
		assert (!JAVA_DATE_SPECS_PURE.containsValue(null)) : "Null value";
	}
	/**
	 * Must be initialised after REVERSE_JAVA_SPEC, static initialisers run in textual order.
	 */
	private static final Pattern REVERSE_SPEC_PATTERN = Pattern.compile(CollectionUtils.join(REVERSE_JAVA_SPEC.keySet(), "|"));

	private final String name;

	private DateProp(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + getName();
	}
}
