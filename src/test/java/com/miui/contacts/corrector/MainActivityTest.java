/*
 * Tests MainActivity under Robolectric, with a SlowProvider registered at the contacts authority
 * so that the app's queries reach the stub provider's SQLite tables. The tests drive the screen
 * through Start's helpers: taps, then answer() for the permission request and waitForTasks() for
 * the background work, then they read the message text and the button states. SlowProvider can
 * hold one query so that two checks overlap. Where waitForTasks() is not used, a test waits for
 * the shared pool's completed-task count to rise and then idles the main looper, so whatever the
 * tasks posted is delivered.
 */
package com.miui.contacts.corrector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;

import contactsprovider.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Carol is the second raw contact put in by check(), so her rawContactId is 2. Each raw
     * contact adds two data rows, a name row and then a phone row: Alice's are 1 and 2, Carol's
     * name row is 3 and her phone row is dataId 4.
     */
    private static final String WRONG_ROW = "DataItem{dataId=4, contactId=2, rawContactId=2,"
            + " accountType='com.whatsapp', name='Carol', number='5550102'}";

    /**
     * A fresh provider is set up before each test, and contacts are added to it before the
     * activity opens.
     */
    private ContactsProvider mProvider;

    /**
     * Holds the first query after sHold is set until sGate is released, as a slow provider would.
     */
    public static class SlowProvider extends ContactsProvider {
        /**
         * The semaphore starts with no permits, so a held query blocks until the test calls
         * release().
         */
        static final Semaphore sGate = new Semaphore(0);
        /**
         * Volatile because the test thread sets it and the pool thread running the query reads it.
         */
        static volatile boolean sHold;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The flag is cleared before blocking, so only the first query after it is set waits;
            // later ones, such as the newer check's, pass straight through.
            if (sHold) {
                sHold = false;
                sGate.acquireUninterruptibly();
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Before
    public void setUp() {
        mProvider = Robolectric.setupContentProvider(SlowProvider.class, ContactsContract.AUTHORITY);
    }

    private static String message(MainActivity activity) {
        return activity.mMessageText.getText().toString();
    }

    /**
     * A phone with a backed row and a wrong one, the screen open and Check tapped and granted.
     */
    private MainActivity check() throws Exception {
        // Alice is backed by a com.google raw contact, and Carol is alone in her contact with a
        // com.whatsapp account, which makes her the one wrong row.
        mProvider.addRawContact(1, "com.google", "Alice", "5550100");
        mProvider.addRawContact(2, "com.whatsapp", "Carol", "5550102");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Without permission this tap only raises the request; answering it with a grant starts
        // the check, and waitForTasks() lets it finish.
        activity.mCheckButton.performClick();
        Start.answer(activity, true);
        Start.waitForTasks();
        return activity;
    }

    @Test
    public void opensWithCorrectDisabled() {
        // Correct stays disabled until a check has found wrong rows.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Check", activity.mCheckButton.getText().toString());
        assertEquals("Correct", activity.mCorrectButton.getText().toString());
        assertTrue(activity.mMessageText.isShown());
        assertTrue(activity.mCheckButton.isEnabled());
        assertFalse(activity.mCorrectButton.isEnabled());
    }

    @Test
    public void checkAsksForContactsPermission() throws Exception {
        MainActivity denied = Robolectric.setupActivity(MainActivity.class);
        denied.mCheckButton.performClick();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                Start.pendingRequest(denied).requestedPermissions);
        // A denial grants nothing to the application, so the second screen below must ask again.
        Start.answer(denied, false);
        assertEquals("Contacts permission denied", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());

        MainActivity granted = Robolectric.setupActivity(MainActivity.class);
        granted.mCheckButton.performClick();
        Start.answer(granted, true);
        Start.waitForTasks();
        // The provider is empty here, so the granted check finds no social contacts.
        assertEquals("No contacts from social accounts found!", message(granted));
        assertFalse(granted.isFinishing());
    }

    @Test
    public void checkReportsWrongRows() throws Exception {
        MainActivity activity = check();
        assertEquals("Account type: com.whatsapp, wrong data count: 1\n\nWrong data: " + WRONG_ROW + "\n\n",
                message(activity));
        assertTrue(activity.mCorrectButton.isEnabled());

        // Check tapped again while a check is still running: the older one is cancelled and its
        // rows don't go into the newer one's list.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) SimpleTask.THREAD_POOL_EXECUTOR;
        // The pool is shared by all tests, so its count is read first and both checks are awaited
        // as an offset from it.
        long completed = pool.getCompletedTaskCount();
        SlowProvider.sHold = true;
        // With sHold set, this check's first query blocks on the gate. The loop waits until that
        // pool thread is parked there, so the second tap lands while the first check is still
        // running.
        activity.mCheckButton.performClick();
        while (!SlowProvider.sGate.hasQueuedThreads()) {
            Thread.sleep(5);
        }
        activity.mCheckButton.performClick();
        // The gate has not been released yet, so the older check is still blocked when
        // waitForTasks() returns.
        Start.waitForTasks();
        SlowProvider.sGate.release();
        // Releasing the gate lets the older query finish; the loop waits for both pool tasks, and
        // idling delivers anything the older one posted.
        while (pool.getCompletedTaskCount() < completed + 2) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Only the newer check's single row for Carol is in the list.
        assertEquals(1, activity.mWrongDataItems.size());
    }

    @Test
    public void correctDeletesWrongRows() throws Exception {
        MainActivity activity = check();
        // Correct deletes Carol's raw contact and then resets the buttons: Check enabled, Correct
        // disabled.
        activity.mCorrectButton.performClick();
        Start.waitForTasks();
        assertEquals("Wrong data cleared successfully.\nWrong data deleted: " + WRONG_ROW, message(activity));
        assertTrue(activity.mCheckButton.isEnabled());
        assertFalse(activity.mCorrectButton.isEnabled());

        // Permission is granted by now, so the check runs at once and finds nothing left.
        activity.mCheckButton.performClick();
        Start.waitForTasks();
        assertEquals("No contacts from social accounts found!", message(activity));
        assertFalse(activity.mCorrectButton.isEnabled());
    }

    @Test
    public void closingMidCheckLeavesTheScreenAlone() throws Exception {
        mProvider.addRawContact(2, "com.whatsapp", "Carol", "5550102");
        // With the permissions granted beforehand, the tap starts the check at once, without a
        // request to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) SimpleTask.THREAD_POOL_EXECUTOR;
        long completed = pool.getCompletedTaskCount();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.mCheckButton.performClick();
        // The screen is destroyed right after the tap, while the check may still be running.
        controller.pause().stop().destroy();
        while (pool.getCompletedTaskCount() == completed) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The screen still shows the starting message and Correct stays disabled, although Carol's
        // row would have enabled it. The finished check's result is not applied to the closed
        // screen.
        assertEquals("Checking wrong account data...", message(activity));
        assertFalse(activity.mCorrectButton.isEnabled());
    }
}
