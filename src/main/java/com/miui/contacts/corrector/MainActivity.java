/*
 * Runs a two-step screen for finding and removing contact data rows. Tapping Check asks
 * PermissionGen for contact read and write permission. Once that is granted, a SimpleTask scans
 * each social account type in the background, and its post step copies the result into
 * mNumWrongAccountTypes and mWrongDataItems and shows a report. Tapping Correct passes those
 * stored items to SocialAccountCorrector.fixWrongSocialData in a second task, and Correct is
 * enabled only after a check has found wrong data. Both tasks are keyed to this activity, so
 * repeating an action cancels the earlier run of it, and destroying the activity cancels both.
 */
package com.miui.contacts.corrector;

import android.Manifest;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code shared by the PermissionGen request in checkAccounts and the two annotated
     * callbacks. All three must use the same value for the result to reach the callbacks.
     */
    final int REQUEST_CODE = 100;

    Button mCheckButton;
    Button mCorrectButton;
    TextView mMessageText;

    /**
     * Number of account types with at least one wrong row, from the last finished check. It is
     * used only to decide whether Correct is enabled.
     */
    int mNumWrongAccountTypes;
    /**
     * Rows found by the last finished check and the input to correctAccounts. The list is cleared
     * when a new check starts and filled in that check's post step.
     */
    List<SocialAccountCorrector.DataItem> mWrongDataItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mCheckButton = findViewById(R.id.check_accounts);
        mCorrectButton = findViewById(R.id.correct_accounts);
        mMessageText = findViewById(R.id.message_text);
        mCheckButton.setOnClickListener(this);
        mCorrectButton.setOnClickListener(this);
        // Correct starts disabled because there is nothing to fix until a check's post step has
        // filled mWrongDataItems.
        mCorrectButton.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_accounts:
                checkAccounts();
                break;
            case R.id.correct_accounts:
                correctAccounts();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels and forgets every task created with this activity as owner before the activity
        // goes away. Their post steps touch the buttons and text, so they must not run on a
        // destroyed screen.
        SimpleTask.destroyTask(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the result to PermissionGen, which calls the method annotated with the matching
        // request code for a grant or a denial. Without this forwarding, neither doCheckAccounts
        // nor doCheckAccountsNoPermission would run.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Only requests permission here. The scan itself starts from doCheckAccounts once
     * PermissionGen reports the grant, so each tap of Check goes through this request first.
     */
    private void checkAccounts() {
        PermissionGen
                .with(this)
                .addRequestCode(REQUEST_CODE)
                .permissions(
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS)
                .request();
    }

    /**
     * Scans in three steps on one SimpleTask tagged checkAccounts. The main-thread prev step
     * clears old results and disables Correct. The background step queries every social account
     * type and builds the report, and the post step publishes it.
     */
    @PermissionSuccess(requestCode = REQUEST_CODE)
    public void doCheckAccounts() {
        // Written in the background step and read in the post step, which runs only after the
        // background step returns. The post step hands the count and items to the fields, and a
        // cancelled check skips it, so a check still running after Check is tapped again doesn't
        // write into the newer check's result.
        final StringBuilder sb = new StringBuilder();
        // A final holder is needed because the anonymous Runnables can capture only final locals.
        // The counter goes up once for each account type whose result is not empty.
        final AtomicInteger numWrongAccountTypes = new AtomicInteger();
        final List<SocialAccountCorrector.DataItem> wrongDataItems = new ArrayList<>();
        SimpleTask.createTask(this).withTag("checkAccounts")
                .onPrev(new Runnable() {
                    @Override
                    public void run() {
                        mMessageText.setText("Checking wrong account data...");
                        mCorrectButton.setEnabled(false);
                        mNumWrongAccountTypes = 0;
                        mWrongDataItems.clear();
                    }
                })
                .onBackground(new Runnable() {
                    @Override
                    public void run() {
                        // Results are gathered per account type first. The report below walks this
                        // HashMap's keySet, so the report order need not follow the query order.
                        Map<String, List<SocialAccountCorrector.DataItem>> accountTypeToDataItems = new HashMap<>();
                        // querySocialAccountTypes must run before queryWrongSocialData, because it
                        // stores the type list that the later queries exclude.
                        List<String> accountTypes = SocialAccountCorrector.querySocialAccountTypes(MainActivity.this);
                        for (String accountType : accountTypes) {
                            List<SocialAccountCorrector.DataItem> dataItems = SocialAccountCorrector.queryWrongSocialData(MainActivity.this, accountType);
                            accountTypeToDataItems.put(accountType, dataItems);
                            if (!dataItems.isEmpty()) {
                                numWrongAccountTypes.incrementAndGet();
                            }
                        }
                        // Example: with two types, where the first has no wrong rows and the
                        // second has two, the report holds a line with count 0, then a line with
                        // count 2. A blank line follows, then two Wrong data entries, each
                        // followed by a blank line. The count ends at 1.
                        for (String accountType : accountTypeToDataItems.keySet()) {
                            List<SocialAccountCorrector.DataItem> dataItems = accountTypeToDataItems.get(accountType);
                            if (sb.length() > 0) {
                                sb.append("\n");
                            }
                            sb.append("Account type: ").append(accountType).append(", wrong data count: " + dataItems.size());
                            if (!dataItems.isEmpty()) {
                                if (sb.length() > 0) {
                                    sb.append("\n\n");
                                }
                                for (SocialAccountCorrector.DataItem dataItem : dataItems) {
                                    sb.append("Wrong data: ").append(dataItem).append("\n\n");
                                }
                            }
                            // All types' items go into one flat list, which is what Correct later
                            // deletes.
                            wrongDataItems.addAll(dataItems);
                        }
                    }
                })
                .onPost(new Runnable() {
                    @Override
                    public void run() {
                        mNumWrongAccountTypes = numWrongAccountTypes.get();
                        mWrongDataItems.addAll(wrongDataItems);
                        // The report is empty only when no account type was scanned at all,
                        // because each scanned type adds a line even when it has zero wrong rows.
                        if (sb.length() > 0) {
                            mMessageText.setText(sb.toString());
                        } else {
                            mMessageText.setText("No contacts from social accounts found!");
                        }
                        // Correct stays disabled when every scanned type came back empty. In the
                        // two-type example above, it is enabled.
                        if (mNumWrongAccountTypes > 0) {
                            mCorrectButton.setEnabled(true);
                        }
                    }
                }).run();

    }

    @PermissionFail(requestCode = REQUEST_CODE)
    public void doCheckAccountsNoPermission() {
        // Without contacts permission the screen can do nothing, so it shows a short notice and
        // closes.
        Toast.makeText(this, "Contacts permission denied", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Deletes the raw contacts behind the items stored by the last check. It uses its own tag, so
     * starting it does not cancel a running check, and a new check does not cancel it.
     */
    private void correctAccounts() {
        final StringBuilder sb = new StringBuilder();
        SimpleTask.createTask(this).withTag("correctAccounts")
                .onPrev(new Runnable() {
                    @Override
                    public void run() {
                        mMessageText.setText("Correcting wrong account data...");
                        // Both buttons are off while deleting, so a new check cannot clear
                        // mWrongDataItems while the background step is reading it.
                        mCheckButton.setEnabled(false);
                        mCorrectButton.setEnabled(false);
                    }
                })
                .onBackground(new Runnable() {
                    @Override
                    public void run() {
                        sb.append(SocialAccountCorrector.fixWrongSocialData(MainActivity.this, mWrongDataItems));
                    }
                })
                .onPost(new Runnable() {
                    @Override
                    public void run() {
                        mMessageText.setText(sb.toString());
                        // Only Check comes back on. Correct stays disabled until a new check finds
                        // rows again.
                        mCheckButton.setEnabled(true);
                    }
                }).run();
    }
}
