/*
 * Static helpers for inspecting running threads: getNonDeamonThreads snapshots every thread's
 * stack trace and keeps only live non-daemon ones, and that map can feed dumpThreads, which prints
 * each thread and its frames through a caller-supplied line sink.
 */
package org.dordanex.utils.concurrent;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class ThreadUtils {

	/**
	 * Returns the stack traces of all live non-daemon threads.
	 */
	public static final Map<Thread, StackTraceElement[]> getNonDeamonThreads() {

		Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
		Iterator<Thread> iter = allStackTraces.keySet().iterator();
		while (iter.hasNext()) {
			Thread thr = iter.next();

			if (!thr.isDaemon() && thr.isAlive()) {
				continue;
			}
			// Removing through the key-set iterator drops the whole map entry, trace included.
			iter.remove();
		}

		return allStackTraces;
	}

	public static final void dumpThreads(Map<Thread, StackTraceElement[]> allStackTraces, Consumer<Object> println) {

		for (Map.Entry<Thread, StackTraceElement[]> e : allStackTraces.entrySet()) {
			Thread thr = e.getKey();

			// A thread may end after the snapshot, so it prints as DEAD with no frames.
			if (thr.isAlive()) {
				println.accept(thr);

				StackTraceElement[] trace = e.getValue();
				for (StackTraceElement traceElement : trace) {
					println.accept("\tat " + traceElement);
				}
			} else {
				println.accept("DEAD " + thr);
			}
		}
	}

	public static final boolean onlyCurrentThread(Set<Thread> set) {

		// True only for a set holding exactly the calling thread; an empty set gives false.
		return set.equals(Collections.singleton(Thread.currentThread()));
	}

	private ThreadUtils() {
	}

}
