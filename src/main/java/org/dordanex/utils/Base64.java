package org.dordanex.utils;

/**
 * Base64 encoding and decoding (RFC 4648 basic alphabet, no line breaks).
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * Encode bytes.
	 * 
	 * @param source the bytes to encode.
	 * @return the base64 text.
	 */
	public static String encodeBytes(byte[] source) {
		// Padded with '=', no line breaks; a null array throws NullPointerException.
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Decode base64 text, line breaks and other whitespace are ignored.
	 * 
	 * @param s the base64 text.
	 * @return the decoded bytes.
	 * @throws IllegalArgumentException if <code>s</code> is not valid base64.
	 */
	public static byte[] decode(String s) {
		// The MIME decoder skips every character outside the base64 alphabet, not only whitespace.
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
