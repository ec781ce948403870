/*
 * Wraps AsyncTask so that a caller supplies three Runnables: one runs on the main thread before
 * the background work, one on a pool thread during it, and one on the main thread after it. Each
 * started task is filed in a static map under a key built from its owner's hash code and its tag.
 * Starting a task with run cancels any task already under that key, while enqueue instead parks
 * the new task until the running one finishes. destroyTask cancels or drops all tasks of one
 * owner. run calls executeOnExecutor, which AsyncTask requires on the main thread, and the
 * callbacks that touch the plain HashMaps run on the main thread as well.
 */
package com.miui.contacts.corrector;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SimpleTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "SimpleTask";

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Pool sizes follow the core count. With 4 cores, the pool keeps 5 core threads and grows to
     * at most 9, and extra idle threads end after KEEP_ALIVE seconds.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = 2 * CPU_COUNT + 1;
    private static final int KEEP_ALIVE = 1;
    private static final ThreadFactory sThreadFactory =
            new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger(1);
                public Thread newThread(Runnable r) {
                    // Numbered names such as SimpleTask #1 make the pool threads recognisable in
                    // thread dumps.
                    return new Thread(r, "SimpleTask #" + mCount.getAndIncrement());
                }
            };

    /**
     * Holds at most 128 waiting tasks. Threads beyond the core size are added only once this queue
     * is full.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);
    /**
     * When both the queue and the largest pool are full, DiscardPolicy drops the new task without
     * an error, so that task's background and post steps do not run.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory, new ThreadPoolExecutor.DiscardPolicy());

    /**
     * Running task for each key. There is at most one per key, because insertTask cancels and
     * replaces the previous one.
     */
    private static HashMap<String, SimpleTask> sSimpleTasks = new HashMap<>();
    /**
     * Waiting task for each key, filled by enqueue. A later enqueue for the same key replaces the
     * earlier waiting task.
     */
    private static HashMap<String, SimpleTask> sPendingTasks = new HashMap<>();

    private Runnable mPrevRunnable;
    private Runnable mBackRunnable;
    private Runnable mPostRunnable;
    /**
     * Owner whose hash code goes into the key and which destroyTask matches with equals. clearInfo
     * clears it after cancellation.
     */
    private Object mObject;
    private String mTag;

    // prevent from creating instances directly
    private SimpleTask() {
    }

    /**
     * The owner may be null, and the key is then the bare tag.
     */
    public static SimpleTask createTask(Object object) {
        SimpleTask task = new SimpleTask();
        task.mObject = object;
        return task;
    }

    public SimpleTask withTag(String tag) {
        mTag = tag;
        return this;
    }

    public SimpleTask onPrev(Runnable runnable) {
        mPrevRunnable = runnable;
        return this;
    }

    public SimpleTask onBackground(Runnable runnable) {
        mBackRunnable = runnable;
        return this;
    }

    public SimpleTask onPost(Runnable runnable) {
        mPostRunnable = runnable;
        return this;
    }

    /**
     * Requires a non-empty tag. It files the task first, cancelling any running one under the same
     * key, and then starts it on the shared pool. AsyncTask lets each instance execute only once,
     * so the same task cannot be run twice.
     */
    public void run() {
        if (TextUtils.isEmpty(mTag)) {
            throw new IllegalArgumentException("A tag must be provided for not conflicting with other tasks!");
        }
        insertTask(getTag(this), this);
        executeOnExecutor(THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Unlike run, this does not cancel a running task under the same key. The new task waits, and
     * onPostExecute starts it, so three quick enqueues while one task runs leave only the third
     * waiting.
     */
    public void enqueue() {
        if (TextUtils.isEmpty(mTag)) {
            throw new IllegalArgumentException("A tag must be provided for not conflicting with other tasks!");
        }
        String tag = getTag(this);
        if (sSimpleTasks.containsKey(tag)) {
            insertOrUpdatePendingTask(tag, this);
        } else {
            run();
        }
    }

    public static void destroyTask(Object obj) {
        removeTask(obj);
        removePendingTask(obj);
    }

    private static String getTag(SimpleTask task) {
        if (task.mObject != null) {
            // For an owner with hash code 12345 and the tag checkAccounts, the key is
            // 12345_checkAccounts, so equal tags from different owners get different keys.
            return String.format("%d_%s", task.mObject.hashCode(), task.mTag);
        } else {
            return task.mTag;
        }
    }

    private static void insertTask(String key, SimpleTask task) {
        if (sSimpleTasks.containsKey(key)) {
            // cancel(true) also interrupts the pool thread if the background step is running.
            sSimpleTasks.get(key).cancel(true);
            Log.d(TAG, "insertTask(): cancel tag=" + key);
        }
        Log.d(TAG, "insertTask(): tag=" + key);
        sSimpleTasks.put(key, task);
    }

    private static void insertOrUpdatePendingTask(String key, SimpleTask task) {
        Log.d(TAG, "insertOrUpdatePendingTask tag=" + key);
        sPendingTasks.put(key, task);
    }

    private static void removeTask(Object obj) {
        // Keys are collected first and removed afterwards, because removing entries from the map
        // while iterating its values would throw ConcurrentModificationException.
        Set<String> keys = new HashSet<>();
        for (SimpleTask task : sSimpleTasks.values()) {
            if (Objects.equals(task.mObject, obj)) {
                keys.add(getTag(task));
            }
        }
        for (String key : keys) {
            removeTask(key);
        }
    }

    private static void removePendingTask(Object obj) {
        Set<String> keys = new HashSet<>();
        for (SimpleTask task : sPendingTasks.values()) {
            if (Objects.equals(task.mObject, obj)) {
                keys.add(getTag(task));
            }
        }
        for (String key : keys) {
            removePendingTask(key);
        }
    }

    private static void removePendingTask(String key) {
        if (sPendingTasks.containsKey(key)) {
            Log.d(TAG, "removePendingTask tag=" + key);
            sPendingTasks.remove(key);
        }
    }

    /**
     * Cancels the task under the key, if there is one, and forgets it. A waiting task under the
     * same key is left in place.
     */
    private static void removeTask(String key) {
        if (sSimpleTasks.containsKey(key)) {
            Log.d(TAG, "removeTask(): tag=" + key);
            SimpleTask task = sSimpleTasks.get(key);
            if (task != null) {
                task.cancel(true);
            }
            sSimpleTasks.remove(key);
        }
    }

    @Override
    protected void onPreExecute() {
        // The isCancelled checks let a task cancelled before or during its run skip the steps it
        // has not reached yet.
        if (mPrevRunnable != null && !isCancelled()) {
            mPrevRunnable.run();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (mBackRunnable != null && !isCancelled()) {
            Log.d(TAG, "back " + mTag + " start");
            mBackRunnable.run();
            Log.d(TAG, "back " + mTag + " end");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (mPostRunnable != null && !isCancelled()) {
            mPostRunnable.run();
        }

        // After the post step, the running entry is dropped. The waiting task for the same key, if
        // any, leaves the pending map before it starts, so run files it as the new running task.
        String tag = getTag(this);
        removeTask(tag);

        SimpleTask next = sPendingTasks.get(tag);
        if (next != null) {
            removePendingTask(tag);
            next.run();
        }
    }

    @Override
    protected void onCancelled(Void aVoid) {
        // Runs instead of onPostExecute after cancel(). A waiting task for the key is dropped, not
        // started. The key is taken before clearInfo() drops the owner, and a newer task that
        // replaced this one under it keeps running.
        String tag = getTag(this);
        clearInfo();
        if (sSimpleTasks.get(tag) == this) {
            removeTask(tag);
        }
        removePendingTask(tag);
    }

    /**
     * Drops the references to the owner and to the Runnables, which may themselves hold the owner,
     * once the task is cancelled.
     */
    private void clearInfo() {
        mObject = null;
        mPrevRunnable = null;
        mBackRunnable = null;
        mPostRunnable = null;
    }
}
