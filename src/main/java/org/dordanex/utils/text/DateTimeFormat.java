package org.dordanex.utils.text;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.dordanex.utils.CollectionUtils;

/**
 * Definition of a date-time format, made of
 * {@link DateProp}s and literal texts.
 */
@Immutable
public final class DateTimeFormat extends DateTimeComponents {

	/** A literal piece of text. */
	public static final class Literal extends DateTimeFormatComponent {
		private final String value;
		
		Literal(String value) {
			// A literal must never hold null.
			this.value = Objects.requireNonNull(value); 
		} 
		
		/** The value of the literal text. */
		public final String getValue() {
			return this.value;
		}

		@Override
		public int hashCode() {
			return Objects.hash(value);
		}

		@Override
		public boolean equals(Object obj) {
			// Equality is by value, so two literals with the same text are equal.
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			Literal other = (Literal)obj;
			return value.equals(other.value);
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + " " + getValue();
		}
	}
	
	private final List<DateTimeFormatComponent> components;
	
	DateTimeFormat(List<? extends DateTimeFormatComponent> components) {
		// Null components throw NullPointerException; the list is copied to an immutable list, so
		// the builder can keep changing afterwards.
		this.components = CollectionUtils.toImmutableList(Objects.requireNonNull(components));
	}

	/**
	 * @return Always non-<code>null</code> and immutable.
	 */
	@Override
	public final List<DateTimeFormatComponent> getComponents() {
		return this.components;
	}

	/**
	 * Convert this {@link DateTimeComponents} to a {@link DateTimeFormatterBuilder} by 
	 * just mapping {@link DateProp}s to their java.time adequates. 
	 * @throws IllegalArgumentException if this contains a unknown {@link DateProp}.       
	 */
	public final DateTimeFormatterBuilder createJavaFormatterBuilder() {
		return DateProp.createJavaFormatterBuilder(getComponents());
	}

	/**
	 * Create a java.time formatter from this pattern 
	 * for <code>locale</code> (only used for {@link DateProp#LOCALE_SENSITIVE_INSTANCES}).
	 * @throws IllegalArgumentException if this contains a unknown {@link DateProp}.       
	 */
	public final DateTimeFormatter createJavaFormatter(Locale locale) {
		// The locale only matters for the month and day names; numeric fields are printed the
		// same.
		return this.createJavaFormatterBuilder().toFormatter(locale);
	}

}
