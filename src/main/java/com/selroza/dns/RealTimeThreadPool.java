/*
 * Hands runnables to one process-wide cached thread pool, created with the class. The pool starts
 * a new thread whenever none is idle, so a task never queues behind busy ones, and the number of
 * threads has no upper bound.
 */
package com.selroza.dns;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's shared pool for network work that must not wait behind other tasks.
 */
public class RealTimeThreadPool {

    private static final RealTimeThreadPool INSTANCE = new RealTimeThreadPool();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static RealTimeThreadPool getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
