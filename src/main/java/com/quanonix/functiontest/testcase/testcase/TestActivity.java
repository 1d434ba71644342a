/*
 * Runs an ordered list of test cases one at a time inside one activity, with index selecting the
 * current case. createTestCase initialises that case and either starts it at once or shows a start
 * page. It can pass the case per-case "extra" settings found in the optional input JSON. Moving
 * forward records each case's result by enum before tearing the case down, and saveResultAndExit
 * returns the collected results through setResult. Lifecycle, key and activity-result events are
 * forwarded to the current case. Position and results survive recreation through the saved bundle,
 * and an uncaught exception schedules a broadcast before the process exits.
 */
package com.quanonix.functiontest.testcase.testcase;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.functiontest.testcase.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends BaseTestActivity {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Run order of the cases; every lookup goes through getTestCase, which throws
     * IndexOutOfBoundsException past the end, so most callers wrap their access in a try.
     */
    private ArrayList<BaseTestCase> mTestCases = new ArrayList<>();
    /**
     * One result per case enum, written when a case is left by gotoNextTestCase or
     * saveResultAndExit; revisiting a case overwrites its entry.
     */
    private HashMap<TestCaseManager.TEST_CASE, Integer> mTestResults = new HashMap<>();
    /**
     * Holds only non-null details; unlike mTestResults it is not written to the saved bundle, so
     * it starts empty after recreation.
     */
    private HashMap<TestCaseManager.TEST_CASE, String> mResultDetails = new HashMap<>();
    private int index = 0;
    /**
     * When true, saveResultAndExit reports only the current case in a separate map, and skip
     * reuses mLastStatus instead of marking a failure.
     */
    private boolean retest = false;
    private Context mContext;
    private int testType = TEST_TYPE_NONE;
    /**
     * Read from the "lastStatus" extra on a fresh start only; it is not in the saved bundle, so it
     * reverts to 0 after recreation.
     */
    private int mLastStatus = 0;
    /**
     * Optional; its "profile" array holds entries whose "profile_key" is compared with a case's
     * enum name to find that case's "extra" object.
     */
    private JSONObject inputJSON;
    /**
     * Set by setCustomQuestionResult and sent back only on a non-retest profile exit.
     */
    private JSONArray extraResult;

    /**
     * Values of the "test_type" extra; in this class only MULTIPLE and PROFILE change behaviour,
     * so NONE and SINGLE act alike.
     */
    public static final int TEST_TYPE_NONE = 0;
    public static final int TEST_TYPE_SINGLE = 1;
    public static final int TEST_TYPE_MULTIPLE = 2;
    public static final int TEST_TYPE_PROFILE = 3;
    public static final String ACTION_EXCEPTION = "com.quanonix.functiontest.EXCEPTION";

    /**
     * Reached only from the neutral dialog button, which is enabled only when a previous, non-auto
     * case exists. The previous case is re-created from scratch; its old entry in mTestResults
     * stays until it is left again.
     */
    private void backToPrevious() {
        if (hasPreviousTestCase()) {
            try {
                destroyStartedCase();
                index--;
                createTestCase();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks for the first "profile" entry whose key matches the case's enum name and that has an
     * "extra". Example: for {"profile":[{"profile_key":"X","extra":{"showInstruction":false}}]}
     * and a case named X in a profile run, init gets that extra and skipStartPage returns true. If
     * "showInstruction" is absent, getBoolean throws after extra is assigned, so init still gets
     * the extra and the start page is shown. An input without a "profile" array falls back to the
     * plain init.
     */
    private void createTestCase() {
        FuncLog.debug(TAG, "createTestCase");
        try {
            BaseTestCase btc = getTestingCase();
            JSONObject extra = null;
            boolean showInstruction = true;
            if (inputJSON != null) {
                try {
                    JSONArray profileArray = inputJSON.getJSONArray(
                           "profile");
                    for (int i = 0; i < profileArray.length(); i++) {
                        JSONObject jsonObject = profileArray.getJSONObject(i);
                        // A matching entry without "extra" does not stop the loop; a later entry
                        // with the same key can still supply one.
                        if (jsonObject.has("profile_key") && jsonObject.getString("profile_key").equals(btc.getEnum().name())) {
                            if (jsonObject.has("extra")) {
                                extra = jsonObject.getJSONObject("extra");
                                showInstruction = extra.getBoolean("showInstruction");
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (extra != null) {
                btc.init(this, isProfileTest(), isMultipleTest(), extra);
            } else {
                btc.init(this, isProfileTest(), isMultipleTest());
            }
            //jump to test page directly if it is auto test or it need not show instruction
            if (skipStartPage(btc, showInstruction)) {
                btc.onStartClicked();
            } else {
                initTestCaseInstance(btc);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * As in onDestroy, a case still in INIT state (on its start page) is not torn down: it has
     * started nothing.
     */
    private void destroyStartedCase() {
        // Throws IndexOutOfBoundsException past the list end; both callers catch it.
        BaseTestCase btc = getTestingCase();
        if (btc.getTestState() != BaseTestCase.TEST_STATE.INIT) {
            btc.onDestroy();
        }
    }

    /**
     * Returns null at index 0; onBackPressed calls it only after hasPreviousTestCase is true.
     */
    private BaseTestCase getPreviousTestCase() {
        if (hasPreviousTestCase()) {
            return getTestCase(index - 1);
        } else {
            return null;
        }
    }

    private BaseTestCase getTestCase(int index) {
        // Only the upper bound is checked here; a negative index still throws
        // IndexOutOfBoundsException from ArrayList.get.
        if (mTestCases.size() <= index) {
            throw new IndexOutOfBoundsException();
        }
        return mTestCases.get(index);
    }

    private BaseTestCase getTestingCase() {
        return getTestCase(index);
    }

    /**
     * Installed as the process-wide default handler. It schedules an ACTION_EXCEPTION broadcast to
     * fire at once through AlarmManager, carrying the failing case's name id and the test type. It
     * then ends the process with exit code 2, so the system delivers the broadcast after this
     * process is gone. With no current case left (after onDestroy) it only ends the process.
     */
    private void handleUncaughtException(Thread thread, Throwable e) {
        e.printStackTrace();
        Intent launchIntent = getIntent();
        try {
            BaseTestCase btc = getTestingCase();
            // Taken from the launch intent rather than mTestCases. With more than one case it
            // drops the current one and sends the rest under "test_cases"; with a single case that
            // extra is left out.
            ArrayList<BaseTestCase> remainingTests = launchIntent.getParcelableArrayListExtra("test_case");
            Intent intent = new Intent(ACTION_EXCEPTION);

            if (remainingTests.size() > 1) {
                remainingTests.remove(btc);
                intent.putParcelableArrayListExtra("test_cases", remainingTests);
            }
            intent.putExtra("exception_case", btc.getNameId());
            intent.putExtra("test_type", testType);
            // A fixed request code plus FLAG_UPDATE_CURRENT means a later crash replaces the
            // extras of an earlier, still-pending broadcast instead of adding a second one.
            PendingIntent restartIntent = PendingIntent.getBroadcast(getBaseContext(), 16, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager mgr = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
            // Triggering at the current time with RTC_WAKEUP makes the alarm due at once, even if
            // the device sleeps.
            mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), restartIntent);
            System.exit(2);

        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
            System.exit(2);
        }
    }

    private boolean hasNextTestCase() {
        // With three cases this is true at index 0 and 1 and false at 2; an empty list gives
        // false.
        return index < mTestCases.size() - 1;
    }

    private boolean hasPreviousTestCase() {
        return index > 0;
    }

    /**
     * Replaces the whole content view with the start page. The counter is one-based, so index 1 of
     * 3 cases shows "2/3". The start button leads to the same onStartClicked call that
     * skipStartPage triggers directly.
     */
    private void initTestCaseInstance(BaseTestCase btc) {
        FuncLog.debug(TAG, "initTestCaseInstance");
        setContentView(R.layout.layout_function_test_step1);
        ImageView icon = (ImageView) findViewById(R.id.img_ico);
        TextView title = (TextView) findViewById(R.id.tv_title);
        TextView counter = (TextView) findViewById(R.id.tv_counter);
        TextView prompt = (TextView) findViewById(R.id.tv_prompt);
        icon.setImageResource(btc.getIcon());
        title.setText(btc.getNameId());
        counter.setText((index + 1) + "/" + mTestCases.size());
        prompt.setText(btc.getDescription());
        ImageButton btnStart = (ImageButton) findViewById(R.id.btn_start);
        btnStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btc.onStartClicked();
            }
        });
    }

    private boolean isMultipleTest() {
        return testType == TEST_TYPE_MULTIPLE;
    }

    private boolean isProfileTest() {
        return testType == TEST_TYPE_PROFILE;
    }

    /**
     * True when the current case was canceled or another case follows. When false, onBackPressed
     * does nothing, because it never calls super, so back is ignored on the last case once it has
     * a non-canceled result.
     */
    private boolean isShowExitConfirm() {
        boolean show = false;
        try {
            BaseTestCase btc = getTestingCase();
            if (btc != null) {
                if (btc.getTestResult() != BaseTestCase.RESULT_CANCELED) {
                    show = hasNextTestCase();
                } else {
                    show = true;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return show;
    }

    /**
     * True only when the case's profile entry sets extra.showTestFailedScreen to true and the case
     * result is RESULT_FAIL. The first entry with a matching key ends the search, even if it has
     * no extra. A missing flag throws JSONException and returns false.
     */
    private boolean isShowTestFailDialog() {
        boolean show = false;
        try {
            BaseTestCase btc = getTestingCase();
            if (inputJSON != null) {
                try {
                    JSONArray profileArray = inputJSON.getJSONArray("profile");
                    boolean showTestFailScreen = false;
                    for (int i = 0; i < profileArray.length(); i++) {
                        JSONObject jsonObject = profileArray.getJSONObject(i);

                        if (jsonObject.has("profile_key") && jsonObject.getString("profile_key").equals(btc.getEnum().name())) {
                            if (jsonObject.has("extra")) {
                                JSONObject extra = jsonObject.getJSONObject("extra");
                                showTestFailScreen = extra.getBoolean("showTestFailedScreen");
                            }
                            break;
                        }
                    }
                    if (showTestFailScreen && btc.getTestResult() == BaseTestCase.RESULT_FAIL) {
                        show = true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return show;
    }

    /**
     * Only the fail dialog calls this, after the case has produced a result, so onDestroy is
     * called without the INIT check. Nothing is recorded; the re-created case replaces the failed
     * attempt. If no current case exists, the activity closes.
     */
    private void retry() {
        try {
            getTestingCase().onDestroy();
            createTestCase();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * An auto test skips the fail dialog. On the last case, saveResultAndExit records that case's
     * result itself.
     */
    public void finishTest(boolean autoTest) {
        if (isShowTestFailDialog() && !autoTest) {
            showTestFailDialog();
        } else if (hasNextTestCase()) {
            gotoNextTestCase();
        } else {
            saveResultAndExit();
        }
    }

    public void gotoNextTestCase() {
        FuncLog.debug(TAG, "gotoNextTestCase");
        try {
            // The result must be read before onDestroy and before index moves, since afterwards
            // getTestingCase returns the next case.
            BaseTestCase btc = getTestingCase();
            mTestResults.put(btc.getEnum(), btc.getTestResult());
            if (btc.getTestResultDetail() != null) {
                mResultDetails.put(btc.getEnum(), btc.getTestResultDetail());
            }
            btc.onDestroy();
            index++;
            createTestCase();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Results of activities a case started are routed to whichever case is current at
            // delivery time.
            getTestingCase().handleOnActivityResult(requestCode, resultCode, data);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        FuncLog.debug(TAG, "onBackPressed");

        // Dialog buttons: positive skips the case, negative exits and neutral goes back one case.
        if (isShowExitConfirm()) {
            AlertDialog.Builder builer = new AlertDialog.Builder(this);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Multi-case runs ask a second confirmation; finish then leads to
                            // onDestroy, which tears the case down. Other runs tear down a started
                            // case right away.
                            if (isProfileTest() || isMultipleTest()) {
                                new AlertDialog.Builder(mContext)
                                        .setMessage(R.string.confirm_exit)
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                        })
                                        .setNegativeButton(R.string.no, null)
                                        .show();
                            } else {
                                try {
                                    destroyStartedCase();
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                                finish();
                            }
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            backToPrevious();
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // skip only sets the case result; the case is not advanced here.
                            new AlertDialog.Builder(mContext).setMessage(R.string.skip_confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    skip();
                                }
                            }).setNegativeButton(R.string.no, null).show();
                            break;

                        default:
                            break;
                    }
                }
            };
            builer.setPositiveButton(R.string.skip, listener)
                    .setNegativeButton(R.string.exit, listener)
                    .setNeutralButton(R.string.back, listener);
            AlertDialog dialog = builer.create();
            dialog.setMessage(mContext.getResources().getString(R.string.chose_action));
            dialog.show();

            // AlertDialog builds its buttons when shown, so they are fetched after show().
            final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            negativeButton.setTextColor(mContext.getResources().getColor(R.color.red));
            positiveButton.setEnabled(true);
            // Back is allowed only onto a case that is not an auto test case; at index 0 it is
            // always disabled.
            if (hasPreviousTestCase()) {
                try {
                    neutralButton.setEnabled(!getPreviousTestCase().isAutoTestCase());
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            } else {
                neutralButton.setEnabled(false);
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_test);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The up arrow goes through onOptionsItemSelected, which treats every menu item as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // onRestoreInstanceState
        if (savedInstanceState != null) {
            FuncLog.debug(TAG, "TestActivity recovered");

            // On recreation the saved index brings back the same case. createTestCase below
            // re-initialises it from the start, not from where it was paused.
            index = savedInstanceState.getInt("index");
            testType = savedInstanceState.getInt("test_type");
            retest = savedInstanceState.getBoolean("retest");
            if (savedInstanceState.containsKey("extra_data")) {
                try {
                    inputJSON = new JSONObject(savedInstanceState.getString("extra_data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ArrayList<BaseTestCase> btcs = savedInstanceState.getParcelableArrayList("test_case");
            mTestResults = (HashMap<TestCaseManager.TEST_CASE, Integer>) savedInstanceState.getSerializable("results");
            if (btcs != null) {
                mTestCases.clear();
                for (BaseTestCase btc : btcs) {
                    mTestCases.add(btc);
                }
            }
        } else {
            FuncLog.debug(TAG, "TestActivity onCreate");
            Intent intent = getIntent();
            ArrayList<BaseTestCase> btcs = intent.getParcelableArrayListExtra("test_case");
            if (btcs != null) {
                // The intent list becomes the working list itself; a missing list keeps the empty
                // default, and the check below closes the activity.
                mTestCases = btcs;
                testType = intent.getIntExtra("test_type", TEST_TYPE_NONE);
                retest = intent.getBooleanExtra("retest", false);
                try {
                    if (intent.hasExtra("extra_data")) {
                        inputJSON = new JSONObject(intent.getStringExtra("extra_data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mLastStatus = intent.getIntExtra("lastStatus", 0);
            }
        }

        // finish() only schedules closing, so the rest of onCreate still runs. createTestCase then
        // finds no case and logs the exception.
        if (mTestCases == null || mTestCases.size() <= 0) {
            finish();
        }

        createTestCase();

        // The handler is process-wide and replaced on every onCreate, so a crash on any thread
        // reaches handleUncaughtException for the current activity.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handleUncaughtException(thread, ex);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            BaseTestCase btc = getTestingCase();
            // A case still on its start page has started nothing, so it is not torn down.
            if (btc.getTestState() != BaseTestCase.TEST_STATE.INIT) {
                btc.onDestroy();
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // After this, getTestingCase throws, so a later crash only exits the process.
        mTestCases.clear();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            BaseTestCase btc = getTestingCase();

            FuncLog.debug(TAG, "onKeyUp, keycode= " + keyCode);
            // Key-up events are offered to the case's handleKeyDown; a true return consumes the
            // event and the default handling is skipped.
            if (!btc.handleKeyDown(keyCode, event)) {
                return super.onKeyUp(keyCode, event);
            } else {
                return true;
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return super.onKeyUp(keyCode, event);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FuncLog.debug(TAG, "onOptionsItemSelected");
        onBackPressed();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        FuncLog.debug(TAG, "onPause");
        BaseTestCase btc;
        try {
            btc = getTestingCase();
            if (btc != null) {
                btc.onPause();
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FuncLog.debug(TAG, "onResume");
        try {
            BaseTestCase btc = getTestingCase();

            btc.onResume();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        FuncLog.debug(TAG, "onSaveInstanceState");
        // A copy, since onDestroy clears mTestCases and a same-process recreation gets this bundle
        // unparcelled.
        outState.putParcelableArrayList("test_case", new ArrayList<>(mTestCases));
        // The results map is stored as a Serializable, and onCreate reads it back with an
        // unchecked cast.
        outState.putSerializable("results", mTestResults);
        outState.putInt("index", index);
        outState.putInt("test_type", testType);
        outState.putBoolean("retest", retest);
        if (inputJSON != null) {
            outState.putString("extra_data", inputJSON.toString());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The current case is recorded here because gotoNextTestCase is not called for the last case
     * or on an early exit; a canceled result is not recorded. Example: in a three-case profile run
     * without retest, "results" holds two entries from gotoNextTestCase plus this one. In retest
     * mode the detail entry carries the whole mResultDetails map, not a single string.
     */
    private void saveResultAndExit() {
        HashMap<String, Serializable> lastResult = new HashMap<>();
        try {
            BaseTestCase btc = getTestingCase();
            if (btc.getTestResult() != BaseTestCase.RESULT_CANCELED) {
                if (retest) {
                    lastResult.put(BaseTestCase.HASH_KEY_TEST_CASE, btc.getEnum());
                    lastResult.put(BaseTestCase.HASH_KEY_RESULT, btc.getTestResult());
                } else {
                    mTestResults.put(btc.getEnum(), btc.getTestResult());
                }

                if (btc.getTestResultDetail() != null) {
                    mResultDetails.put(btc.getEnum(), btc.getTestResultDetail());
                    if (retest) {
                        lastResult.put(BaseTestCase.HASH_KEY_RESULT_DETAIL, mResultDetails);
                    }
                }
            }
            Intent intent = new Intent();
            // Profile runs also return inputJSON unchanged under "extra_data", and "profile" is
            // true only when all results are reported.
            if (isProfileTest()) {
                if (retest) {
                    intent.putExtra("profile", false);
                    intent.putExtra("results", lastResult);
                } else {
                    intent.putExtra("results", mTestResults);
                    if (extraResult != null) {
                        intent.putExtra("extra_result", extraResult.toString());
                    }
                    if (!mResultDetails.isEmpty()) {
                        intent.putExtra("detail_result", mResultDetails);
                    }
                    intent.putExtra("profile", true);
                }
                if (inputJSON != null) {
                    intent.putExtra("extra_data", inputJSON.toString());
                }
                setResult(RESULT_OK, intent);
            } else {
                intent.putExtra("profile", false);
                intent.putExtra("results", mTestResults);
                setResult(RESULT_OK, intent);
            }
            finish();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void setCustomQuestionResult(JSONArray customResult) {
        extraResult = customResult;
    }

    public void setFullScreen() {
        // Passing the flag as both value and mask changes only the fullscreen bit and leaves the
        // other window flags as they are.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void unsetFullScreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void hideActionBar() {
        getSupportActionBar().hide();
    }

    public void showActionBar() {
        getSupportActionBar().show();
    }

    private void showTestFailDialog() {
        AlertDialog.Builder failDialog = new AlertDialog.Builder(this);
        failDialog.setTitle(R.string.test_fail);
        // Not cancelable, so the user must choose retry or exit. Exit saves and closes even when
        // cases remain.
        failDialog.setCancelable(false);
        failDialog.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                retry();
            }
        });
        failDialog.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveResultAndExit();
            }
        });
        failDialog.show();
    }

    /**
     * In retest mode the first argument is true only when the previous run's status equals
     * RESULT_OK; otherwise it is always false.
     */
    private void skip() {
        FuncLog.debug(TAG, "skip");
        try {
            BaseTestCase btc = getTestingCase();
            if (retest) {
                btc.setTestResult(mLastStatus == BaseTestCase.RESULT_OK, true);
            } else {
                btc.setTestResult(false, true);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Single and untyped runs always show the start page. Profile and multiple runs skip it for
     * auto test cases or when showInstruction is false; for example, a manual case with
     * showInstruction true still shows it.
     */
    private boolean skipStartPage(BaseTestCase btc, Boolean showInstruction) {
        if (isProfileTest() || isMultipleTest()) {
            return btc.isAutoTestCase() || !showInstruction;
        }
        return false;
    }
}
