package org.dordanex.utils;

import java.awt.FontMetrics;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for strings.
 */
public class StringUtils {

	public static final Charset UTF8=StandardCharsets.UTF_8;

	/**
	 * A string between single quotes, where a single quote inside is doubled. Group 1 is the
	 * content still quoted, see {@link #unSingleQuote(Matcher)}.
	 */
	public static final Pattern SINGLE_QUOTED_PATTERN=Pattern.compile("'((?:[^']|'')*)'");

	private StringUtils() {
	}

	/**
	 * @return <code>true</code> if <code>s</code> is <code>null</code> or empty.
	 */
	public static boolean isEmpty(String s) {
		return s==null||s.isEmpty();
	}

	/**
	 * @return <code>null</code> if <code>s</code> is empty, otherwise <code>s</code>.
	 */
	public static String nullIfEmpty(String s) {
		return isEmpty(s)?null:s;
	}

	/**
	 * @return <code>s</code> cut to at most <code>maxLength</code> characters, <code>null</code>
	 *         stays <code>null</code>.
	 */
	public static String getBoundedLengthString(String s, int maxLength) {
		// A negative maxLength throws. The cut can fall between the two chars of a surrogate pair.
		return s==null||s.length()<=maxLength?s:s.substring(0, maxLength);
	}

	/**
	 * @return what {@link Object#toString()} would return for <code>o</code>, whatever its class
	 *         overrides.
	 */
	public static String getClassToString(Object o) {
		// identityHashCode is used instead of hashCode, as Object.toString does. A null o throws.
		return o.getClass().getName()+"@"+Integer.toHexString(System.identityHashCode(o));
	}

	/**
	 * @return the value and its class, e.g. <code>'12' (java.lang.String)</code>.
	 */
	public static String describe(Object o) {
		return o==null?"null":"'"+o+"' ("+o.getClass().getName()+")";
	}

	/**
	 * Quote with single quotes, doubling the single quotes inside (SQL and date pattern syntax).
	 */
	public static String singleQuote(String s) {
		// For example, it's gives 'it''s'.
		return "'"+s.replace("'", "''")+"'";
	}

	/**
	 * The inverse of {@link #singleQuote(String)}.
	 * 
	 * @param m a matcher of {@link #SINGLE_QUOTED_PATTERN} that just found a match.
	 * @return the unquoted content.
	 */
	public static String unSingleQuote(Matcher m) {
		// For example, 'it''s' has group 1 it''s, which gives it's.
		return m.group(1).replace("''", "'");
	}

	/**
	 * Quote with double quotes. Backslash, double quote, dollar and back quote are escaped with a
	 * backslash, so the result stays literal for shells as well as for C-like languages.
	 */
	public static String doubleQuote(String s) {
		// The extra 8 leaves room for the quotes and a few escapes.
		final StringBuilder sb=new StringBuilder(s.length()+8);
		sb.append('"');
		for (int i=0; i<s.length(); i++) {
			final char c=s.charAt(i);
			// For example, a$b gives "a\$b".
			if (c=='\\'||c=='"'||c=='$'||c=='`')
				sb.append('\\');
			sb.append(c);
		}
		sb.append('"');
		return sb.toString();
	}

	/**
	 * @return <code>s</code> with its first character in upper case.
	 */
	public static String firstUp(String s) {
		// This uses the default locale, and one char can grow to several, as with ß giving SS.
		return s.isEmpty()?s:s.substring(0, 1).toUpperCase()+s.substring(1);
	}

	/**
	 * @return <code>s</code> with its first character in upper case and the rest in lower case.
	 */
	public static String firstUpThenLow(String s) {
		return s.isEmpty()?s:s.substring(0, 1).toUpperCase()+s.substring(1).toLowerCase();
	}

	/**
	 * Split on a character (no regular expression) and trim each part.
	 * 
	 * @return the parts, e.g. "a, b,c " gives [a, b, c].
	 */
	public static List<String> fastSplitTrimmed(String s, char sep) {
		final List<String> res=new ArrayList<>();
		int start=0;
		int index;
		// An empty string gives [""]. Adjacent separators or a trailing one give empty parts.
		while ((index=s.indexOf(sep, start))>=0) {
			res.add(s.substring(start, index).trim());
			start=index+1;
		}
		res.add(s.substring(start).trim());
		return res;
	}

	/**
	 * Wrap text into lines no wider than <code>width</code>, breaking between words (a word wider
	 * than <code>width</code> is cut) and at line feeds.
	 * 
	 * @param s the text.
	 * @param lines where the lines are added.
	 * @param fm the metrics of the font used to show the lines.
	 * @param width the maximum width in pixels.
	 * @param maxLines no more lines are added once <code>lines</code> holds that many.
	 */
	public static void wrapLineInto(String s, List<String> lines, FontMetrics fm, int width, int maxLines) {
		// The -1 limit keeps trailing empty paragraphs, so "a\n" gives a last empty line.
		for (final String paragraph : s.split("\n", -1)) {
			StringBuilder line=new StringBuilder();
			// An empty or blank paragraph gives one empty word and then one empty line.
			for (final String word : paragraph.trim().split("\\s+")) {
				if (lines.size()>=maxLines)
					return;
				final String candidate=line.length()==0?word:line+" "+word;
				// The width is measured with the joining space included.
				if (fm.stringWidth(candidate)<=width) {
					line.setLength(0);
					line.append(candidate);
					continue;
				}
				if (line.length()>0) {
					lines.add(line.toString());
					line.setLength(0);
				}
				String rest=word;
				// cut a word too wide for one line
				while (fm.stringWidth(rest)>width&&rest.length()>1&&lines.size()<maxLines) {
					int end=rest.length()-1;
					// end stops at 1, so at least one char is taken each pass and the loop always
					// progresses.
					while (end>1&&fm.stringWidth(rest.substring(0, end))>width)
						end--;
					lines.add(rest.substring(0, end));
					rest=rest.substring(end);
				}
				// The rest of the word starts the next line.
				line.append(rest);
			}
			// The last line of a paragraph is only added while there is room.
			if (lines.size()>=maxLines)
				return;
			lines.add(line.toString());
		}
	}
}
