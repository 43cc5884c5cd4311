/*
 * Converts Boolean values to and from a pair of configurable words, matching case-insensitively
 * when reading; the shared instance uses "false" and "true".
 */
package org.dordanex.utils.io.string;

import java.util.Objects;

public class BooleanStringIO implements StringIO {

	private static final BooleanStringIO INSTANCE=new BooleanStringIO("false", "true");

	public static BooleanStringIO getInstance() {
		return INSTANCE;
	}

	private final String falseS;
	private final String trueS;

	public BooleanStringIO(String falseS, String trueS) {
		this.falseS=Objects.requireNonNull(falseS);
		this.trueS=Objects.requireNonNull(trueS);
		// The two words must differ so that each one read back maps to a single value.
		if (this.falseS.equals(this.trueS))
			throw new IllegalArgumentException("Equal strings : "+this.falseS);
	}

	@Override
	public final String toString(Object o) {
		return (Boolean)o?trueS:falseS;
	}

	@Override
	public final Object fromString(String s) {
		// The true word is tested first, so "TRUE" with the default words gives Boolean.TRUE; text
		// matching neither word is rejected.
		if (s.equalsIgnoreCase(trueS))
			return Boolean.TRUE;
		if (s.equalsIgnoreCase(falseS))
			return Boolean.FALSE;
		throw new IllegalArgumentException("Unknown value : "+s);
	}

}
