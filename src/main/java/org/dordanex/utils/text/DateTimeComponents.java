package org.dordanex.utils.text;

import java.util.List;

/**
 * A sequence of date-time components: a {@link DateTimeSkeleton} (only {@link DateProp}s) or a
 * {@link DateTimeFormat} (with literals).
 */
public abstract class DateTimeComponents {

	/** Can only be extended within this package. */
	DateTimeComponents() {
	}

	public abstract List<? extends DateTimeFormatComponent> getComponents();

	@Override
	public String toString() {
		// The class name tells a skeleton from a format when both hold the same components.
		return getClass().getSimpleName()+" "+getComponents();
	}
}
