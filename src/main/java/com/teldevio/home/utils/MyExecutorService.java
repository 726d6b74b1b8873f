/*
 * Runs tasks on one cached thread pool reached through a lazily created singleton; the pool reuses
 * idle threads and starts new ones when every thread is busy.
 */
package com.teldevio.home.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared background threads.
 */
public class MyExecutorService {
    private static MyExecutorService instance;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized MyExecutorService getInstance() {
        if (instance == null) {
            instance = new MyExecutorService();
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
