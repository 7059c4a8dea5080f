package com.pelrivia.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton class, used to add asynchronous tasks to executor, has fixed thread pool size = No of cores
 */
public class Worker {

    /**
     * Fixed once, when the class loads, so the pool never resizes.
     */
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private ExecutorService executor;

    private static Worker instance = new Worker();

    private Worker() {
        executor = Executors.newFixedThreadPool(NUMBER_OF_CORES);
    }

    public static Worker getInstance() {
        return instance;
    }

    /**
     * Exceptions from a task stay in the discarded Future and are never reported.
     */
    public synchronized void execute(Runnable runnable) {
        executor.submit(runnable);
    }
}
