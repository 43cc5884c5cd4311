package org.dordanex.utils.i18n;

/**
 * Resource keys shared by the translations.
 */
public class I18nUtils {

	private I18nUtils() {
	}

	/**
	 * @return the key of the translation of <code>b</code> as yes or no.
	 */
	public static String getYesNoKey(boolean b) {
		// TM returns a key it cannot find as is, so a bundle without it shows "yes_key".
		return b?"yes_key":"no_key";
	}

	/**
	 * @return the key of the translation of <code>b</code> as true or false.
	 */
	public static String getBooleanKey(boolean b) {
		return b?"true_key":"false_key";
	}
}
