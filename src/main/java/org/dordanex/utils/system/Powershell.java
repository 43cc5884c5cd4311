package org.dordanex.utils.system;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility to quote arguments and arrays for evaluation by 
 * Windows Powershell.
 */
public final class Powershell {
	
	private static final Powershell INSTANCE = new Powershell();
	
	public static final Powershell getInstance() {
		return INSTANCE;
	}
	
	private Powershell() {
		// do nothing
	}
		
	/**
	 * Each line break of any kind is one match, so "a\r\n\nb" yields two `n. So is each single
	 * quote, typographic ones included, as Powershell ends a single-quoted string at any of them.
	 */
	private static final Pattern PS_CHARS = Pattern.compile("(\\R)|['\u2018\u2019\u201A\u201B]");

	/**
	 * Escape any character so that it is evaluated by Windows Powershell
	 * properly.<br/>
	 * It uses single quotes.
	 */
	public final String quote(String s) {
		StringBuilder sb = new StringBuilder((int)(s.length() * 1.1));
		quote(s, sb);
		return sb.toString();
	}
	
	/**
	 * Escape any character so that it is evaluated by Windows Powershell
	 * properly.<br/>
	 * It uses single quotes; line breaks are replaced by a concatenated <code>"`n"</code>.
	 */
	public final void quote(String s, StringBuilder sb) {
		sb.append("'");
		final Matcher m = PS_CHARS.matcher(s);
		while(m.find()) {
			String replacement;
			if (m.group(1) == null) {
				// Inside single quotes Powershell writes a quote by doubling it, e.g. it's becomes
				// 'it''s'.
				replacement = m.group() + m.group();
			}
			else {
				// Closes the single-quoted string, concatenates a double-quoted `n and reopens the
				// quote, because single quotes expand nothing. Contains no '$' or '\\', so
				// appendReplacement takes it literally.
				replacement = "' + \"`n\" + '";
			}
			m.appendReplacement(sb,replacement);
		}
		m.appendTail(sb);
		sb.append("'");
	}

	/**
	 * Quote any array of strings so that its elements are evaluated
	 * as is by Windows Powershell.
	 */
	public final String quoteArray(List<String> l) {
		StringBuilder sb = new StringBuilder(l.size() * 64);
		
		// Array literal syntax, e.g. ["a", "b"] gives @('a', 'b'); an empty list gives @().
		sb.append("@(");
		for(Iterator<String> iter = l.iterator();iter.hasNext();) {
			final String s = iter.next();
			this.quote(s, sb);
			if (iter.hasNext()) sb.append(", ");
		}
		sb.append(")");
		
		return sb.toString();
	}
	
	public final void quoteEntry(String key, String val, StringBuilder sb) {
		this.quote(key,sb);
		sb.append('=');
		this.quote(val,sb);
	}
	
	public final String quoteTable(Map<String,String> m) {
		return quoteTable(m, Entry<String,String>::getKey,Entry<String,String>::getValue);
	}
	
	/**
	 * Quote a map as a Powershell hashtable.
	 */
	public final <K,V> String quoteTable(
			Map<K,V> m,
			Function<? super Entry<K,V>,String> keyFunc,
			Function<? super Entry<K,V>,String> valFunc) {
		StringBuilder sb = new StringBuilder(m.size() * 64);
		
		// Hashtable literal, e.g. {k=v} gives @{'k'='v'}; entries follow the map's iteration
		// order.
		sb.append("@{");
		for(Iterator<Entry<K,V>> iter = m.entrySet().iterator();iter.hasNext();) {
			final Entry<K,V> e = iter.next();
			quoteEntry(keyFunc.apply(e), valFunc.apply(e), sb);
			if (iter.hasNext()) sb.append(", ");
			
		}
		sb.append("}");
		
		return sb.toString();
	}
	
	
	/**
	 * Base-64 encoding of the UTF-16LE bytes of <code>s</code>.
	 */
	public final String getEncodedCommand(String s) {
		// UTF-16LE matches what Powershell expects for an encoded command, e.g. "a" gives bytes 61
		// 00 and the string "YQA=".
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_16LE));
	}
}
