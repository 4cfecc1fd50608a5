package edu.nornedor.raven.core.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named "prefix-N", so pools of them never keep the program alive.
 */
public class DaemonThreadFactory implements ThreadFactory {

    private final String namePrefix;
    private final AtomicInteger count = new AtomicInteger(0);

    public DaemonThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        final Thread thread = new Thread(runnable, namePrefix + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
