/*
 * Runs background work on one shared pool of four threads: getInstance lazily creates the single
 * instance under the class lock, and addTask queues each runnable on that pool.
 */
package com.bratavik.hyr.nmanager.common.utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池
 */
public class ThreadUtil {
    private static ThreadUtil instance;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    public static synchronized ThreadUtil getInstance() {
        if (instance == null) {
            instance = new ThreadUtil();
        }
        return instance;
    }

    public void addTask(Runnable task) {
        executor.execute(task);
    }
}
