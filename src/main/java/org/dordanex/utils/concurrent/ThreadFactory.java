package org.dordanex.utils.concurrent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named with a prefix and a sequence number, e.g. "pool #1", "pool #2".
 */
public class ThreadFactory implements java.util.concurrent.ThreadFactory {

    private final String name;
    private final boolean daemon;
    /**
     * incrementAndGet() makes the first suffix 1. The name gets no separator, so a name of "pool
     * #" gives "pool #1".
     */
    private final AtomicInteger count = new AtomicInteger();
    /**
     * Read at each newThread(), so a change affects only threads created afterwards.
     */
    private int priority = Thread.NORM_PRIORITY;

    /**
     * @param name the prefix of the names of the threads.
     * @param daemon whether the threads are daemons, i.e. do not keep the JVM alive.
     */
    public ThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    /**
     * Set the priority of the threads to come.
     * 
     * @param priority the priority, see {@link Thread#setPriority(int)}.
     * @return this.
     */
    public ThreadFactory setPriority(int priority) {
        if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY)
            throw new IllegalArgumentException("Invalid priority " + priority);
        this.priority = priority;
        return this;
    }

    @Override
    public Thread newThread(Runnable r) {
        final Thread t = new Thread(r, this.name + this.count.incrementAndGet());
        t.setDaemon(this.daemon);
        // Thread.setPriority() caps the value at the thread group's maximum, so the thread may get
        // less.
        t.setPriority(this.priority);
        return t;
    }
}
