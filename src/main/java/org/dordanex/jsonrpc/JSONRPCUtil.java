package org.dordanex.jsonrpc;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates in JSON-RPC messages: ISO 8601 in UTC with milliseconds, e.g. 2024-05-01T08:30:00.000Z.
 */
public class JSONRPCUtil {

	/**
	 * XXX writes Z for a zero offset, and parsing also accepts offsets such as +02:00.
	 */
	private static DateFormat createFormat() {
		// SimpleDateFormat is not thread safe: one per call
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public static String dateToString(Date date) {
		return createFormat().format(date);
	}

	/**
	 * Parsing starts at the beginning of the string and may stop before its end, leaving trailing
	 * text unread.
	 */
	public static Date stringToDate(String date) throws ParseException {
		return createFormat().parse(date);
	}
}
