package org.dordanex.utils.system;

import java.util.Iterator;
import java.util.List;

import org.dordanex.utils.StringUtils;

/**
 * Utility to quote arguments and arrays for evaluation by bash.
 */
public final class Bash {
	
	//This class is immutable.
	
	private static final Bash INSTANCE = new Bash(null);
	
	/**
	 * Get an instance which quotes arguments with double quotes.
	 */
	public static final Bash getDoubleQuoteInstance() {
		return INSTANCE;
	}
	
	/**
	 * True for the characters that end a word in bash, plus every Unicode space character.
	 */
	public static final boolean isMetaCharacter(int codepoint) {
		switch (codepoint) {
			case '>':
			case '<':
			case '|':
			case '(':
			case ')':
			case '&':
			case ';':
			case '\t':
			case '\n':
				return true;
			default:
				return Character.isSpaceChar(codepoint);
		}
	}
	/**
	 * Characters with special meaning to bash inside a word: quoting, expansion, globbing,
	 * comments and history; any metacharacter also counts.
	 */
	private static final boolean needsDoubleQuote(int codepoint) {
		switch(codepoint) {
			case '"':
			case '\'':
			case '\\':
			case '`':
			case '$':
			case '*':
			case '?':
			case '[':
			case ']':
			case '{':
			case '}':
			case '~':
			case '#':
			case '!':
				return true;
			default:
				return isMetaCharacter(codepoint);
		}
	}
	private final String ifs;
	private final boolean ifsIsSpace;

	/**
	 * @param ifs   the internal field separator.
	 *              Put <code>null</code> for the default.
	 *              Unless it is a single space character, every argument gets quoted.
	 */
	public Bash(String ifs) {
		this.ifs = ifs;
		// A null IFS stands for the default, treated like a single space; a single space character
		// of any kind also counts.
		this.ifsIsSpace = 
				this.ifs == null ||
				this.ifs.length() == 1 && Character.isSpaceChar(this.ifs.codePointAt(0));
	}
	
	/**
	 * Quote any argument so that it is evaluated by bash
	 * properly.
	 */
	public final String quote(String s) {
		// Sized 10% above the input to leave room for quotes and escapes without regrowth.
		StringBuffer sb = new StringBuffer((int)(s.length() * 1.1));
		quote(s, sb);
		return sb.toString();
	}
	
	/**
	 * Quote any argument so that it is evaluated by bash
	 * properly.
	 */
	public final void quote(String s, StringBuffer sb) {
		// An empty argument is always quoted, otherwise it would vanish as a word. With any IFS
		// other than a single space every argument is quoted, since unquoted words would be split
		// on that separator.
		final boolean quote = s.isEmpty() ||
				(this.ifsIsSpace ? 
						s.codePoints().anyMatch(Bash::needsDoubleQuote) :
						true);
			
		sb.append(quote ? StringUtils.doubleQuote(s) : s);		
	}
	
	/**
	 * Quote any array of strings so that its elements are evaluated
	 * as is by bash.
	 */
	public final String quoteArray(List<String> l) {
		StringBuffer sb = new StringBuffer(l.size() * 64);
		
		// Produces bash array syntax, e.g. ["a", "b c"] gives (a "b c"); an empty list gives ().
		sb.append('(');
		for(Iterator<String> iter = l.iterator();iter.hasNext();) {
			final String s = iter.next();
			this.quote(s, sb);
			if (iter.hasNext()) sb.append(" ");
		}
		sb.append(')');
		
		return sb.toString();
	}
}
