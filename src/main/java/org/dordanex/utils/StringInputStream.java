package org.dordanex.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The bytes of a string encoded in UTF-8.
 */
public class StringInputStream extends ByteArrayInputStream {

	public StringInputStream(String s) {
		// UTF-8 is fixed, not the platform default. For example, "é" gives 2 bytes.
		super(s.getBytes(StandardCharsets.UTF_8));
	}
}
