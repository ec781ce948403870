/*
 * Tests SimpleTask's chained tasks: the prev step runs on the calling thread, the background step
 * on a pool thread and the post step on the main looper. A second run() with the same tag cancels
 * the older task, enqueue() waits behind a running task, and destroyTask() cancels everything an
 * owner started. Steps are recorded in a copy-on-write list because pool threads write to it while
 * the test thread reads it. Since posted steps run only when the test idles the main looper, each
 * test waits on the pool's completed-task count and then idles the looper.
 */
package com.miui.contacts.corrector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SimpleTaskTest {
    /**
     * The pool is shared across tests, so each test reads the completed count first and waits for
     * an offset from it.
     */
    private final ThreadPoolExecutor mPool = (ThreadPoolExecutor) SimpleTask.THREAD_POOL_EXECUTOR;
    /** What the tasks did, as "name:step". */
    private final List<String> mSteps = new CopyOnWriteArrayList<>();

    /**
     * A task whose steps are recorded; its background step waits for the latch, or for a cancel.
     */
    private SimpleTask task(Object owner, String tag, String name, CountDownLatch latch) {
        // The background step waits up to 10 seconds for the latch; if a cancel interrupts it,
        // ":interrupted" is recorded instead of blocking further.
        return SimpleTask.createTask(owner).withTag(tag)
                .onPrev(() -> mSteps.add(name + ":prev"))
                .onBackground(() -> {
                    mSteps.add(name + ":back");
                    try {
                        latch.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        mSteps.add(name + ":interrupted");
                    }
                })
                .onPost(() -> mSteps.add(name + ":post"));
    }

    /**
     * Waits until the pool has completed that many tasks in all, then runs the main thread's posts.
     */
    private void finish(long completed) throws InterruptedException {
        // The loop only waits for the pool to finish; the main looper is idled after it so that
        // post steps and cancels posted to the main thread actually run.
        while (mPool.getCompletedTaskCount() < completed) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTagIsRequired() {
        // A task without withTag() fails on run() and on enqueue() alike.
        assertThrows(IllegalArgumentException.class, () -> SimpleTask.createTask(this).run());
        assertThrows(IllegalArgumentException.class, () -> SimpleTask.createTask(this).enqueue());
    }

    @Test
    public void stepsRunOnTheirThreads() throws Exception {
        Thread[] threads = new Thread[3];
        long completed = mPool.getCompletedTaskCount();
        SimpleTask.createTask(this).withTag("threads")
                .onPrev(() -> threads[0] = Thread.currentThread())
                .onBackground(() -> threads[1] = Thread.currentThread())
                .onPost(() -> threads[2] = Thread.currentThread())
                .run();
        // The prev step has already run on the test thread by the time run() returns.
        assertSame(Thread.currentThread(), threads[0]);
        finish(completed + 1);
        assertTrue(threads[1].getName().startsWith("SimpleTask #"));
        assertSame(Looper.getMainLooper().getThread(), threads[2]);
        assertNotSame(threads[2], threads[1]);
    }

    @Test
    public void aSecondRunCancelsTheOlder() throws Exception {
        // Both a real owner and a null owner get the same cancel behaviour.
        for (Object owner : new Object[]{this, null}) {
            mSteps.clear();
            long completed = mPool.getCompletedTaskCount();
            CountDownLatch newer = new CountDownLatch(1);
            // a's latch is never counted down, so it is still in its background step when b starts
            // under the same tag.
            task(owner, "run", "a", new CountDownLatch(1)).run();
            task(owner, "run", "b", newer).run();
            // The older one's cancel reaches the main thread while the newer one still runs.
            finish(completed + 1);
            newer.countDown();
            finish(completed + 2);
            // a finished its background step, but its post step never runs.
            assertFalse(mSteps.contains("a:post"));
            assertTrue(mSteps.contains("b:post"));
        }
    }

    @Test
    public void enqueueWaitsAndTheLaterOneRuns() throws Exception {
        long completed = mPool.getCompletedTaskCount();
        CountDownLatch running = new CountDownLatch(1);
        task(this, "queue", "a", running).run();
        task(this, "queue", "b", new CountDownLatch(0)).enqueue();
        task(this, "queue", "c", new CountDownLatch(0)).enqueue();
        // c is only queued behind a, so its prev step has not run.
        assertFalse(mSteps.contains("c:prev"));
        running.countDown();
        finish(completed + 1);
        finish(completed + 2);
        // b never appears in the list: the later enqueued c took its place, and c ran after a.
        assertEquals(List.of("a:prev", "a:back", "a:post", "c:prev", "c:back", "c:post"), List.copyOf(mSteps));
    }

    @Test
    public void destroyTaskCancelsTheOwnersTasks() throws Exception {
        long completed = mPool.getCompletedTaskCount();
        task(this, "destroy", "a", new CountDownLatch(1)).run();
        task(this, "destroy", "b", new CountDownLatch(0)).enqueue();
        // a is running and b is still queued when the owner's tasks are destroyed.
        SimpleTask.destroyTask(this);
        finish(completed + 1);
        // The sleep and the second idle give any stray post step, or b's prev step, time to show
        // up.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mSteps.contains("a:post"));
        assertFalse(mSteps.contains("b:prev"));
    }
}
