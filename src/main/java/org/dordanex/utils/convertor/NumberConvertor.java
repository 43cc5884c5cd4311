package org.dordanex.utils.convertor;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Converts numbers between the {@link Number} classes.
 */
public class NumberConvertor {

	private NumberConvertor() {
	}

	/**
	 * Convert without losing anything.
	 * 
	 * @return <code>n</code> as an instance of <code>c</code>.
	 * @throws ArithmeticException if the value doesn't fit <code>c</code> exactly (e.g. 1.5 to
	 *         an Integer, 2^40 to an Integer, 0.1 to a Double).
	 */
	public static <N extends Number> N convertExact(Number n, Class<N> c) {
		return convert(n, c, true);
	}

	/**
	 * Convert, dropping the fraction for integral classes and rounding for Float and Double.
	 * 
	 * @return <code>n</code> as an instance of <code>c</code>.
	 * @throws ArithmeticException if the integral part doesn't fit an integral <code>c</code>.
	 */
	public static <N extends Number> N convert(Number n, Class<N> c) {
		return convert(n, c, false);
	}

	/**
	 * A null n returns null, and an n already of class c is returned unchanged. Every other value
	 * goes through a BigDecimal first.
	 */
	private static <N extends Number> N convert(Number n, Class<N> c, boolean exact) {
		if (n==null||c.isInstance(n))
			return c.cast(n);
		final BigDecimal bd=toBigDecimal(n);
		final Number res;
		if (c==Double.class||c==Float.class) {
			final double d=bd.doubleValue();
			// Narrowing to float rounds the already rounded double a second time.
			res=c==Double.class?(Number)d:(Number)(float)d;
			// compared as exact binary values, so 0.1 isn't exactly a Double
			if (exact&&new BigDecimal(res.doubleValue()).compareTo(n instanceof Double?new BigDecimal(n.doubleValue()):bd)!=0)
				throw new ArithmeticException(n+" isn't exactly a "+c.getSimpleName());
		} else if (c==BigDecimal.class) {
			res=bd;
		} else {
			// toBigInteger truncates toward zero, so -1.7 becomes -1. toBigIntegerExact throws
			// ArithmeticException on any nonzero fraction.
			final BigInteger bi=exact?bd.toBigIntegerExact():bd.toBigInteger();
			if (c==BigInteger.class)
				res=bi;
			else if (c==Long.class)
				res=bi.longValueExact();
			else if (c==Integer.class)
				res=bi.intValueExact();
			else if (c==Short.class)
				res=bi.shortValueExact();
			else if (c==Byte.class)
				res=bi.byteValueExact();
			else
				throw new IllegalArgumentException("Unsupported class : "+c);
		}
		return c.cast(res);
	}

	private static BigDecimal toBigDecimal(Number n) {
		if (n instanceof BigDecimal)
			return (BigDecimal)n;
		if (n instanceof BigInteger)
			return new BigDecimal((BigInteger)n);
		// valueOf uses the shortest decimal form, so 0.1 stays 0.1. NaN and infinities throw
		// NumberFormatException here.
		if (n instanceof Double)
			return BigDecimal.valueOf(n.doubleValue());
		// A Float is taken at its exact binary value, e.g. 0.1f becomes
		// 0.100000001490116119384765625.
		if (n instanceof Float)
			return new BigDecimal(n.doubleValue());
		// Any other Number is read through longValue, so a fraction it carries is dropped.
		return BigDecimal.valueOf(n.longValue());
	}
}
