/*
 * The start command's host: runs the app under Robolectric as a phone would. It puts the contacts
 * file into the contacts provider stand-in, opens MainActivity, then does the steps named on the
 * command line in order: "check" and "correct" tap those buttons, "grant" and "deny" answer the
 * permission request as the user would. After each it waits for the screen's background work and
 * prints what the screen shows. It is not part of the test suite.
 */
package com.miui.contacts.corrector;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import contactsprovider.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final List<String> STEPS = Arrays.asList("check", "correct", "grant", "deny");

    /** The last permission request answered, and the toasts printed so far. */
    private static ShadowActivity.PermissionsRequest sAnswered;
    private static int sToasts;

    public static void main(String[] args) {
        System.setProperty("start.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("start.args", "").trim().split("\\s+")));
        steps.remove("");
        ContactsProvider provider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        if (!steps.isEmpty() && !STEPS.contains(steps.get(0))) {
            loadContacts(provider, steps.remove(0));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        show("open", activity);
        for (String step : steps) {
            switch (step) {
                case "check":
                case "correct":
                    Button button = "check".equals(step) ? activity.mCheckButton : activity.mCorrectButton;
                    // A disabled button takes no tap on a phone, so it is clicked only when enabled.
                    if (button.isEnabled()) {
                        button.performClick();
                    } else {
                        System.out.println("(" + step + " is disabled: the tap does nothing)");
                    }
                    break;
                case "grant":
                case "deny":
                    if (pendingRequest(activity) == null) {
                        System.out.println("(no permission request to answer)");
                        break;
                    }
                    answer(activity, "grant".equals(step));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step " + step + ", expected one of " + STEPS);
            }
            waitForTasks();
            show(step, activity);
            if (activity.isFinishing()) {
                controller.pause().stop().destroy();
                return;
            }
        }
    }

    /**
     * One raw contact a line: contact id, account type or empty, display name, phone number.
     */
    static void loadContacts(ContactsProvider provider, String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] fields = line.split(",", -1);
            String accountType = fields[1].trim();
            provider.addRawContact(Long.parseLong(fields[0].trim()), accountType.isEmpty() ? null : accountType,
                    fields[2].trim(), fields[3].trim());
        }
    }

    static ShadowActivity.PermissionsRequest pendingRequest(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request == sAnswered ? null : request;
    }

    /**
     * Answers the pending permission request as the user would.
     */
    static void answer(MainActivity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = pendingRequest(activity);
        sAnswered = request;
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Waits until SimpleTask holds no running task, running the main thread's posted steps.
     */
    @SuppressWarnings("unchecked")
    static void waitForTasks() throws Exception {
        Field field = SimpleTask.class.getDeclaredField("sSimpleTasks");
        field.setAccessible(true);
        Map<String, SimpleTask> tasks = (Map<String, SimpleTask>) field.get(null);
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (tasks.isEmpty()) {
                return;
            }
            Thread.sleep(5);
        }
        throw new IllegalStateException("Tasks still running: " + tasks.keySet());
    }

    static void show(String step, MainActivity activity) {
        System.out.println("== " + step);
        System.out.println("Message: " + activity.mMessageText.getText());
        System.out.println("Check: " + (activity.mCheckButton.isEnabled() ? "enabled" : "disabled")
                + ", Correct: " + (activity.mCorrectButton.isEnabled() ? "enabled" : "disabled"));
        ShadowActivity.PermissionsRequest request = pendingRequest(activity);
        if (request != null) {
            System.out.println("Permission request: " + String.join(", ", request.requestedPermissions));
        }
        if (ShadowToast.shownToastCount() > sToasts) {
            sToasts = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (activity.isFinishing()) {
            System.out.println("Screen closed");
        }
    }
}
