/*
 * Converts numbers to and from text through a common base that casts the input to its number class
 * before a subclass formats it. The nested Format class delegates to a java.text.NumberFormat,
 * requires the whole string to be consumed and converts the result to the exact target class. Four
 * shared instances handle long, int, BigDecimal and double with the plain JDK parsers.
 */
package org.dordanex.utils.io.string;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Objects;

import org.dordanex.utils.convertor.NumberConvertor;

public abstract class NumberStringIO<N extends Number> implements StringIO {

	public static final class Format<N extends Number> extends NumberStringIO<N> {

		private final NumberFormat fmt;

		public Format(Class<N> clazz, NumberFormat fmt) {
			super(clazz);
			this.fmt=Objects.requireNonNull(fmt);
		}

		@Override
		protected String toStringCasted(N o) {
			return fmt.format(o);
		}

		@Override
		public N fromString(String s) {
			final ParsePosition pp=new ParsePosition(0);
			final Number parsed=fmt.parse(s, pp);
			// Parsing "12abc" stops at index 2, so the index test rejects trailing text that
			// NumberFormat would otherwise ignore; an error index marks a parse that failed at the
			// start.
			if (pp.getIndex()<s.length()||pp.getErrorIndex()>=0)
				throw new IllegalArgumentException("Couldn't parse "+s+" : "+pp);
			// NumberFormat may return a Long or a Double, so the value is converted to the
			// requested class under NumberConvertor's exactness rules.
			return NumberConvertor.convertExact(parsed, getNumberClass());
		}
	}

	private static final NumberStringIO<Number> LONG=new NumberStringIO<Number>(Number.class) {
		@Override
		protected String toStringCasted(Number o) {
			// Any Number is accepted and truncated by longValue, e.g. 3.9 is written as "3".
			return Long.toString(o.longValue());
		}

		@Override
		public Number fromString(String s) {
			return Long.valueOf(s);
		}
	};
	private static final NumberStringIO<Number> INT=new NumberStringIO<Number>(Number.class) {
		@Override
		protected String toStringCasted(Number o) {
			return Integer.toString(o.intValue());
		}

		@Override
		public Integer fromString(String s) {
			return Integer.valueOf(s);
		}
	};
	private static final NumberStringIO<BigDecimal> DEC=new NumberStringIO<BigDecimal>(BigDecimal.class) {
		@Override
		protected String toStringCasted(BigDecimal o) {
			// Trailing zeros are removed first, so 1.500 prints "1.5" and 1200 prints "1.2E+3".
			return o.stripTrailingZeros().toEngineeringString();
		}

		@Override
		public BigDecimal fromString(String s) {
			return new BigDecimal(s);
		}
	};
	private static final NumberStringIO<Number> DOUBLE=new NumberStringIO<Number>(Number.class) {
		@Override
		protected String toStringCasted(Number o) {
			return Double.toString(o.doubleValue());
		}

		@Override
		public Number fromString(String s) {
			return Double.parseDouble(s);
		}
	};

	public static NumberStringIO<Number> getLong() {
		return LONG;
	}

	public static NumberStringIO<Number> getInteger() {
		return INT;
	}

	public static NumberStringIO<BigDecimal> getBigDecimal() {
		return DEC;
	}

	public static NumberStringIO<Number> getDouble() {
		return DOUBLE;
	}

	private final Class<N> clazz;

	public NumberStringIO(Class<N> clazz) {
		this.clazz=clazz;
	}

	protected final Class<N> getNumberClass() {
		return clazz;
	}

	@Override
	public final String toString(Object o) {
		// clazz.cast throws ClassCastException for other types; the long, int and double instances
		// use Number.class, so they accept any Number.
		return toStringCasted(clazz.cast(o));
	}

	protected abstract String toStringCasted(N o);

	@Override
	public abstract N fromString(String s);

}
