/*
 * Static helpers shared by the picking server: a timestamped log prefix, left padding, and
 * conversion between Date and a minute-precision UTC ISO string.
 */
package org.dalvivia.erp.order.picking.server;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.dordanex.sql.element.SQLElementDirectory;

public class ServerUtils {

    public static SQLElementDirectory directory = null;
    /**
     * Fallback user id used by PostNotifyOrderHandler when a posted order has no usable userId.
     */
    public static int defaultUserId = -1;

    /**
     * Uses the JVM default time zone; at 9:05 it yields "09:05 [OK] message".
     */
    public static final String printLog(String type, String message) {

        Calendar cal = Calendar.getInstance();
        String hour = Integer.valueOf(cal.get(Calendar.HOUR_OF_DAY)).toString();
        hour = padLeft(hour, 2, '0');

        String minute = Integer.valueOf(cal.get(Calendar.MINUTE)).toString();
        minute = padLeft(minute, 2, '0');

        return hour + ":" + minute + " [" + type + "] " + message;
    }

    /**
     * Strings already at or above size come back unchanged; padLeft("7", 2, '0') gives "07".
     */
    public static final String padLeft(final String str, final int size, final char padChar) {
        final StringBuffer padded = new StringBuffer(str);
        while (padded.length() < size) {
            padded.insert(0, padChar);
        }
        return padded.toString();
    }

    public static final String convertDateToISO(Date date) {
        // Seconds are dropped and the time is written in UTC, so parsing it back gives the start
        // of that minute.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

    public static Date convertFromISODate(String date) throws ParseException {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.parse(date);
    }
}
