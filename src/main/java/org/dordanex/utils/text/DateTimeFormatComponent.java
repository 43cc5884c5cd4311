package org.dordanex.utils.text;

/**
 * A component of a date-time format.
 */
public abstract class DateTimeFormatComponent {
	
	/** Can only be extended within this package. */
	DateTimeFormatComponent() {
		// do nothing
	}

}
