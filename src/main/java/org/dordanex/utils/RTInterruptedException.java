/*
 * Lets an InterruptedException cross code that declares no checked exceptions.
 */
package org.dordanex.utils;

/**
 * An unchecked wrapper of {@link InterruptedException}.
 */
public class RTInterruptedException extends RuntimeException {

	private static final long serialVersionUID=1L;

	/**
	 * Only an InterruptedException is accepted as cause, and getCause returns it.
	 */
	public RTInterruptedException(InterruptedException cause) {
		super(cause);
	}

	public RTInterruptedException(String message, InterruptedException cause) {
		super(message, cause);
	}
}
