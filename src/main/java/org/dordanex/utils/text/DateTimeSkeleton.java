package org.dordanex.utils.text;

import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.jcip.annotations.Immutable;

/**
 * Provides access to date-time components of one date/time skeleton, and accesses methods which help get a
 * "best-matching" format for the skeleton.
 */
@Immutable
public final class DateTimeSkeleton extends DateTimeComponents {

	private final List<DateProp> components;

	/**
	 * The list is stored as given, not wrapped or copied here. This class stays immutable only if
	 * the caller never changes the list afterwards.
	 */
	DateTimeSkeleton(List<DateProp> components) {
		this.components = components;
	}

	@Override
	public final List<DateProp> getComponents() {
		return components;
	}

	// SKELETONS

	/**
	 * Returns a date format pattern string, constructed from this skeleton, which fits best in the given {@link
	 * Locale}.
	 *
	 * @see DateProp#getBestJavaPattern(List, Locale)
	 */
	public final String getBestJavaPattern(Locale locale) {
		return DateProp.getBestJavaPattern(getComponents(), locale);
	}

	/**
	 * Creates a simple date format based on this skeleton, using the {@link Locale} specified.
	 *
	 * @see DateProp#getBestJavaPattern(List, Locale)
	 */
	public final SimpleDateFormat createBestJavaFormat(Locale locale) {
		// A new SimpleDateFormat is built on every call. SimpleDateFormat is not thread-safe, so
		// callers should not share one instance between threads.
		return new SimpleDateFormat(getBestJavaPattern(locale), locale);
	}

	/**
	 * Returns a {@link DateTimeFormat} which best matches this skeleton in the given {@link Locale}.
	 *
	 * @see DateProp#getBestPattern(List, Locale)
	 */
	public final DateTimeFormat getBestPattern(Locale locale) {
		return DateProp.getBestPattern(getComponents(), locale);
	}

	/**
	 * Creates a {@link DateTimeFormatter} which best matches this skeleton in the given {@link Locale}.
	 *
	 * @see DateProp#getBestPattern(List, Locale)
	 */
	public final DateTimeFormatter createBestJavaFormatter(Locale locale) {
		// The same locale picks the pattern and localizes the formatter, so the two always agree.
		return getBestPattern(locale).createJavaFormatter(locale);
	}

}
