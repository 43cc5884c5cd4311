package org.dordanex.utils.text;

import java.util.List;

import net.jcip.annotations.Immutable;

import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.i18n.I18nUtils;

/**
 * Provides access to formats used for different types and convenient way to access them.
 */
@Immutable
public final class TypesFormats {

	/**
	 * When true, booleans are shown as yes/no resources; when false, as the plain boolean
	 * resources.
	 */
	private final boolean yesNoBoolean;
	private final List<DateTimeSkeleton> dateSkeletons;
	private final List<DateTimeSkeleton> timeSkeletons;
	private final List<DateTimeSkeleton> datetimeSkeletons;

	/**
	 * @param yesNoBoolean   if {@code true} boolean values will be represented by the resource key from {@link
	 *                       I18nUtils#getYesNoKey(boolean)}, otherwise by the one from {@link
	 *                       I18nUtils#getBooleanKey(boolean)}
	 * @param dateSkeletons  sequence of date skeletons used for date component
	 * @param timeSkeletons  sequence of time skeletons used for time component
	 * @param datetimeSkeletons  sequence of datetime skeletons used for datetime component
	 */
	public TypesFormats(boolean yesNoBoolean, List<DateTimeSkeleton> dateSkeletons, List<DateTimeSkeleton> timeSkeletons, List<DateTimeSkeleton> datetimeSkeletons) {
		this.yesNoBoolean = yesNoBoolean;
		// Each list goes through CollectionUtils.toImmutableList once, here, so the getters can
		// return the stored lists directly without the class losing its immutable guarantee.
		this.dateSkeletons = CollectionUtils.toImmutableList(dateSkeletons);
		this.timeSkeletons = CollectionUtils.toImmutableList(timeSkeletons);
		this.datetimeSkeletons = CollectionUtils.toImmutableList(datetimeSkeletons);
	}

	/**
	 * Since {@link Boolean#TRUE} and {@link Boolean#FALSE} values cannot be localized, they are represented by a
	 * resource value for a key built by one of these methods:
	 * <ul>
	 *     <li>{@link I18nUtils#getYesNoKey(boolean)}</li>
	 *     <li>{@link I18nUtils#getBooleanKey(boolean)}</li>
	 * </ul>
	 * This methods builds the resource key based on the current presentation style of boolean values and the parameter.
	 *
	 * @param value  value based on which the key is constructed
	 * @return resource key for the given boolean value
	 * @see #yesNoBoolean
	 */
	public final String getBooleanKey(boolean value) {
		// The choice between yes/no and true/false keys is fixed at construction. Every boolean
		// formatted through one instance uses the same style.
		return yesNoBoolean ? I18nUtils.getYesNoKey(value) : I18nUtils.getBooleanKey(value);
	}

	/**
	 * Returns the skeletons used in the current configuration for deriving the date format.
	 */
	public final List<DateTimeSkeleton> getDateSkeletons() {
		// The result comes from toImmutableList in the constructor. Callers should not try to
		// modify it.
		return dateSkeletons;
	}

	/**
	 * Returns the skeletons used in the current configuration for deriving the time format.
	 */
	public final List<DateTimeSkeleton> getTimeSkeletons() {
		return timeSkeletons;
	}

	/**
	 * Returns the skeletons used in the current configuration for deriving the datetime format.
	 */
	public final List<DateTimeSkeleton> getDatetimeSkeletons() {
		return datetimeSkeletons;
	}
}
