/*
 * Checks that ThreadUtil's backRun, execute and run each run a task on a thread whose name
 * contains "PokerKingTask #", and that submit returns a future holding the callable's value.
 */
package com.syderio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadUtilTest {

    @Test
    public void tasksRunOnThePoolAndSubmitGivesTheValue() throws Exception {
        final CountDownLatch done = new CountDownLatch(3);
        // StringBuffer is synchronized, so appends made from pool threads cannot corrupt one
        // another.
        final StringBuffer threads = new StringBuffer();
        Runnable task = new Runnable() {
            public void run() {
                threads.append(Thread.currentThread().getName()).append(';');
                done.countDown();
            }
        };
        ThreadUtil.backRun(task);
        ThreadUtil.execute(task);
        ThreadUtil.run(task);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Splitting on the prefix yields one more piece than it has occurrences, so three pool
        // threads give four pieces, hence the minus one.
        assertEquals(3, threads.toString().split("PokerKingTask #").length - 1);
        assertEquals("42", ThreadUtil.submit(new Callable<String>() {
            public String call() {
                return "42";
            }
        }).get(5, TimeUnit.SECONDS));
    }
}
