/*
 * Exposes one process-wide cached thread pool for background tasks; it is created when the class
 * loads and is never shut down here.
 */
package com.iap.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the shared thread pool for background work.
 */
public final class ExecutorHolder {
    /**
     * Cached pool: threads are created on demand and reused while idle.
     */
    public static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();

    private ExecutorHolder() {
    }
}
