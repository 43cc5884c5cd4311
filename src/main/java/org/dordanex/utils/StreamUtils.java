package org.dordanex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Helpers for streams.
 */
public class StreamUtils {

	/**
	 * Discards everything written to it.
	 */
	public static final OutputStream NULL_OS=OutputStream.nullOutputStream();

	private StreamUtils() {
	}

	/**
	 * Read until the end of the stream, which isn't closed.
	 * 
	 * @return all the bytes read.
	 */
	public static byte[] read(InputStream ins) throws IOException {
		// This blocks until the end of the stream.
		return ins.readAllBytes();
	}

	/**
	 * Read until <code>n</code> bytes were read or the end of the stream.
	 * 
	 * @return the bytes read, shorter than <code>n</code> if the stream ended first.
	 */
	public static byte[] readNBytes(InputStream ins, int n) throws IOException {
		// A negative n throws IllegalArgumentException.
		return ins.readNBytes(n);
	}

	/**
	 * Read until the end of the stream, which isn't closed.
	 * 
	 * @return the text decoded with <code>charset</code>.
	 */
	public static String readString(InputStream ins, Charset charset) throws IOException {
		// Bytes that aren't valid in charset become its replacement character instead of throwing.
		return new String(read(ins), charset);
	}
}
