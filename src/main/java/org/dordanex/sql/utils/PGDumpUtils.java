/*
 * Static helpers that read single bytes and sign-prefixed integers from a dump stream, where a
 * nonzero first byte marks a negative value and the next intSize bytes hold its magnitude. readInt
 * takes 1 + intSize bytes from the stream and decodes them little-endian.
 */
package org.dordanex.sql.utils;

import java.io.IOException;
import java.io.InputStream;

import org.dordanex.utils.StreamUtils;

public class PGDumpUtils {
	
	// Utility functions for reading from a dump stream
	
	public static final String MAGIC = "PGDMP";
	
	public enum ArchiveFormat {
		
		archUnknown(0), 
		archCustom(1), 
		archTar(3), 
		archNull(4), 
		archDirectory(5);
		
		private final int val;
		
		private ArchiveFormat(int val) {
			this.val = val;
		}
		
		public final int getValue() {
			return this.val;
		}
	}
	
	public static final byte readByte(InputStream ins) throws IOException {
		int rv = ins.read();
		if (rv < 0) {
			// read returns -1 at end of stream, so that case throws instead of becoming a byte.
			throw new IllegalStateException("EOF"); //$NON-NLS-1$
		}
		return (byte)rv;
	}
	
	public static final int readInt(int intSize, InputStream ins) throws IOException {
		// The sign + (intSize bytes)
		byte[] byteBuf = StreamUtils.readNBytes(ins, 1 + intSize);
		if (byteBuf.length < (1 + intSize)) {
			throw new IllegalStateException("Missing bytes"); //$NON-NLS-1$
		}
		return readIntLE(intSize, byteBuf);
	}
	
	public static final int readIntLE(int intSize, byte[] byteBuf) {
		// The sign + (intSize bytes)
		boolean neg = byteBuf[0] != 0;
		int rv = 0;
		for (int b = 0; b < intSize; b++) {
			// Byte b fills bits from b*8 upward: intSize 2 with bytes 0, 0x34, 0x12 gives 0x1234,
			// which is 4660.
			rv += (byteBuf[b + 1] & 0xff) << (b * 8);
		}
		return neg ? - rv : rv;
	}
	public static final int readIntBE(int intSize, byte[] byteBuf) {
		// The sign + (intSize bytes)
		boolean neg = byteBuf[0] != 0;
		int rv = 0;
		for (int b = 0; b < intSize; b++) {
			// Shifting first makes the earliest magnitude byte most significant: bytes 1, 0x12,
			// 0x34 give -4660.
			rv <<= 8;
			rv += byteBuf[b + 1] & 0xff;
		}
		return neg ? - rv : rv;
	}
	
}
