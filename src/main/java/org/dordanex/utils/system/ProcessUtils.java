package org.dordanex.utils.system;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.dordanex.utils.ProcessStreams;
import org.dordanex.utils.RTInterruptedException;
import org.dordanex.utils.StreamUtils;
import org.dordanex.utils.cc.IExnClosure;

/**
 * Utilities for dealing with {@link Process}es.
 * @see ProcessStreams
 */
public class ProcessUtils {
	/**
	 * Read the text from the resolved process' output as a {@link String}
	 * using {@link Charset#defaultCharset()} encoding.
	 */
	public static final String cmdSubstitution(Process p) throws IOException {
		return cmdSubstitution(p,Charset.defaultCharset());
	}
	/**
	 * Read the text from the resolved process' output as a {@link String}
	 * using resolved encoding.
	 */
	public static final String cmdSubstitution(Process p, Charset encoding) throws IOException {
		// Closing standard In first lets a process reading input see end of file instead of
		// blocking; standard error is closed so it is not read here.
		p.getOutputStream().close();
		p.getErrorStream().close();
		try (InputStream ins = p.getInputStream()) {
			return StreamUtils.readString(ins, encoding);
		}
	}
	
	/**
	 * Start the resolved {@link ProcessBuilder} and read the return
	 * text of the process into a String, ensuring it returned success.
	 * @see #cmdSubstitution(Process)
	 */
	public static final String cmdSubstitution(ProcessBuilder pb) throws IOException {
		// Output is fully read before waiting, otherwise a process filling its output pipe could
		// block forever and never exit.
		final Process ps = pb.start();
		String res =  cmdSubstitution(ps);
		
		// Throws IllegalStateException with the command list in the message if the exit status is
		// not 0.
		waitForSuccess(ps, pb.command().toString()); 
		
		return res;
	}
	
	/**
	 * Start the resolved {@link ProcessBuilder} and wait for its success.<br/>
	 * <code>pb.inheritIO()</code> is called with the provided 
	 * {@link ProcessBuilder} and the standard In of the process is closed.
	 */ 
	public static final void execute(ProcessBuilder pb) throws IOException {
		pb.inheritIO();
		final Process ps = pb.start(); 
		// With inheritIO the output stream is a null stream; closing it still releases it.
		ps.getOutputStream().close();
		
		waitForSuccess(ps, pb.command().toString());
	}
	
	@SuppressWarnings("serial")
	public static final class ProcessException extends Exception{
		//The process
		private final Process p;
		//Std Err
		private final String err;
		/** The message is set to <code>msg + ", standard error :\n" + err</code>. */
		protected ProcessException(Process p,String err, String msg,Throwable cause){
			super(msg + ", standard error :\n" + err,cause);
			this.p = p;
			this.err = err;
		}
		/** The process on which the error occurred. */
		public final Process getProcess() {
			return p;
		}
		/** The error of the process. */
		public final String getErr() {
			return err;
		}
	}
	
	
	/**
	 * Pipe what <code>stdInFunc</code> writes to standard In of the resolved 
	 * {@link Process}.
	 * @param p   the process being created.
	 * @param out the place where standard Out of the process
	 *            has to be piped.
	 * @param stdInFunc Gets the standard In of the process and writes to it.
	 *      The standard In is closed when this lambda terminates,
	 *      then the streams are awaited for 1 second.
	 * @throws ProcessException
	 *    with <code>cause</code> being the exception causing the process to die or having thrown.
	 *    with <code>err</code> being the UTF_8 decoded error of the process.
	 */
	public static void pipe(
			String label, 
			Process p, 
			OutputStream out, 
			IExnClosure<? super OutputStream,IOException> stdInFunc) throws ProcessException {
		pipe(label,p,1,TimeUnit.SECONDS,out,stdInFunc);
	}
	
	/**
	 * Pipe what <code>stdInFunc</code> writes to standard In of the resolved 
	 * {@link Process}.
	 * @param stdInFunc Gets the standard In of the process and writes to it.
	 *      The standard In is closed when this lambda terminates,
	 *      then the streams are awaited for <code>time</code>.
	 * @throws ProcessException
	 *      with <code>cause</code> being the exception causing the process to die or having thrown.
	 *      with <code>err</code> being the UTF_8 decoded error of the process.
	 */
	public static void pipe(
			String label, 
			Process p, 
			int time, TimeUnit timeUnit, 
			OutputStream out, 
			IExnClosure<? super OutputStream,IOException> stdInFunc) throws ProcessException {
		// Collects standard error so it can be reported in the ProcessException.
		final ByteArrayOutputStream err = new ByteArrayOutputStream(2048);
		try {
			try(ProcessStreams streams = new ProcessStreams(p)) {
				streams.start(out, err);
				stdInFunc.executeChecked(p.getOutputStream());
				// Closing standard In signals end of input; without it a process reading to end of
				// file would never finish.
				p.getOutputStream().close();
				// The try-with-resources then closes the streams, whether or not they ended in
				// time.
				streams.awaitTermination(time,timeUnit);
			}
			// wait briefly for the process to exit and check its status
			if (!p.waitFor(200, TimeUnit.MILLISECONDS)) throw new IllegalStateException("Time out waiting for exit");
			
			final int exitCode = p.exitValue(); 
			if (exitCode != 0) throw new IllegalStateException("Failure :" + exitCode);
		} catch (Exception e) {
			final String exitStr;
			// A still running process is killed so it does not outlive the failure; exitValue is
			// only read once it has exited, where it cannot throw.
			if (p.isAlive()) {
				p.destroyForcibly();
				exitStr = " killed";
			}
			else exitStr = " exited with " + p.exitValue();
			
			throw new ProcessException(
					p,
					new String(err.toByteArray(),StandardCharsets.UTF_8),
					"Exception for " + label + exitStr, e);
		}
	}
	/** @see #exitStatus(Process, String) */
	public static final int exitStatus(Process p) {
		return exitStatus(p,null);
	}
	
	/**
	 * Same as {@link Process#waitFor()} except the {@link InterruptedException}
	 * is converted to a {@link RTInterruptedException}.
	 */
	public static final int exitStatus(Process p, String name) {
		try {
			return p.waitFor();
		}
		catch (InterruptedException e) {
			// The process name is only put in the message when given.
			throw new RTInterruptedException("Interrupted while waiting for" + ((name == null) ? "" : (" '" + name + "'")) + " process", e);
		}
	}
	
	/** Wait for process to terminate and ensure it returned 0 exit status. */
	public static final void waitForSuccess(Process p, String name) {
		final int exitStatus = exitStatus(p, name);
		// The name may be null and then shows as "null" in the message.
		if (exitStatus != 0) throw new IllegalStateException(name + " unsuccessful : " + exitStatus);	
	}
}
