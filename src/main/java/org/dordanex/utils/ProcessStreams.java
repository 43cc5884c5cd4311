package org.dordanex.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Copies the standard output and standard error of a {@link Process} on two threads, so that
 * the process never blocks on a full pipe.
 */
public class ProcessStreams implements Closeable {

	private final Process p;
	private final ExecutorService exec;
	private Future<?> outFuture;
	private Future<?> errFuture;

	public ProcessStreams(Process p) {
		this.p=p;
		// One thread per stream, so a full pipe on one side never stalls the other. Daemon threads
		// don't keep the JVM alive.
		this.exec=Executors.newFixedThreadPool(2, r -> {
			final Thread t=new Thread(r, "streams of "+p);
			t.setDaemon(true);
			return t;
		});
	}

	/**
	 * Start copying.
	 * 
	 * @param out where standard output goes.
	 * @param err where standard error goes.
	 */
	public void start(OutputStream out, OutputStream err) {
		this.outFuture=this.exec.submit(() -> copy(this.p.getInputStream(), out));
		this.errFuture=this.exec.submit(() -> copy(this.p.getErrorStream(), err));
		// After shutdown no more tasks are accepted, so a second call to start throws. The threads
		// end once both copies finish.
		this.exec.shutdown();
	}

	private static Void copy(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
		// out is flushed but left open for the caller.
		out.flush();
		return null;
	}

	/**
	 * Wait for both streams to reach their end.
	 * 
	 * @return <code>false</code> if the time elapsed before.
	 * @throws IOException if a copy failed.
	 */
	public boolean awaitTermination(long time, TimeUnit unit) throws InterruptedException, IOException {
		// Both waits share one deadline. Given 10 s, if stdout takes 7 s, stderr gets the
		// remaining 3 s.
		final long end=System.nanoTime()+unit.toNanos(time);
		try {
			// start must have been called first, otherwise the futures are null.
			this.outFuture.get(Math.max(0, end-System.nanoTime()), TimeUnit.NANOSECONDS);
			this.errFuture.get(Math.max(0, end-System.nanoTime()), TimeUnit.NANOSECONDS);
			return true;
		} catch (TimeoutException e) {
			return false;
		} catch (ExecutionException e) {
			// The copy's own exception is passed on as the cause, without the ExecutionException
			// wrapper.
			throw new IOException("Couldn't copy process stream", e.getCause());
		}
	}

	/**
	 * Stop copying: the process' output streams are closed.
	 */
	@Override
	public void close() throws IOException {
		// The interrupt alone may not end a blocked read. Closing the streams below does.
		this.exec.shutdownNow();
		try {
			this.p.getInputStream().close();
		} finally {
			// The error stream is closed even when closing the output stream throws.
			this.p.getErrorStream().close();
		}
	}
}
