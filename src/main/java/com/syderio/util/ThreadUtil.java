/*
 * Runs background work on one shared, lazily growing thread pool, with helpers that set each
 * task's thread priority before it runs. The pool keeps up to 3 core threads and a queue of 10.
 * Tasks that find the queue full and 128 threads busy are logged and dropped rather than thrown.
 */
package com.syderio.util;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtil {
    private static final int CORE_POOL_SIZE = 3;
    private static final int MAXIMUM_POOL_SIZE = 128;
    /**
     * Seconds an idle thread above the core count waits before it ends.
     */
    private static final int KEEP_ALIVE = 10;

    /**
     * Bounded at 10, so threads beyond the core 3 start only once it fills: with 3 busy threads
     * and 10 queued tasks, the 14th task starts a fourth thread.
     */
    private static final BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<Runnable>(10);

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "PokerKingTask #" + mCount.getAndIncrement());
        }
    };

    private final static ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sWorkQueue, sThreadFactory);
    static {
        // Replaces the default abort policy, so execute and submit never throw
        // RejectedExecutionException; a rejected submit returns a Future that never completes.
        mThreadPool.setRejectedExecutionHandler(new DiscardPolicy());
    }

    public static class DiscardPolicy implements RejectedExecutionHandler {

        public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
            Log.w("ThreadUtil", "rejected execution");
        }
    }

    public static void backRun(final Runnable task) {
        mThreadPool.execute(new Runnable() {
            public void run() {
                // Priority is set inside each task because pool threads are reused and keep
                // whatever priority the last task left.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                task.run();
            }
        });
    }

    public static void execute(final Runnable task) {
        backRun(task);
    }

    public static void run(final Runnable task) {
        mThreadPool.execute(new Runnable() {
            public void run() {
                // Resets the reused thread to normal priority, undoing any background priority
                // from an earlier backRun task.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                task.run();
            }
        });
    }

    /**
     * No priority is set, so the task runs at whatever priority the pool thread last had.
     */
    public static <V> Future<V> submit(Callable<V> task) {
        return mThreadPool.submit(task);
    }

}
