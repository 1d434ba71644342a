/*
 * Shows the results of a test run as a list with pass and fail counts, lets the user rerun one
 * test, and reports the results to a server. onCreate builds the ParcelableTestCase rows from the
 * intent's "results" map or from saved state, and ResultAdapter draws them. Both buttons lead to
 * uploadReport, which builds reportJson and posts it to ReportHandler. The handler sends it
 * through ServerAPI, and the reply returns through handleResponse, retryUpload or showHttpError.
 * Button state, error dialogs and the final close are posted as handler messages, so they run on
 * the thread that created the handler in onCreate.
 */
package com.quanonix.rti.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.rti.R;
import com.quanonix.rti.app.AppPreferences;
import com.quanonix.rti.app.RTIStatus;
import com.quanonix.rti.server.ServerAPI;
import com.quanonix.rti.server.ServerAPICallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TestSummaryActivity extends BaseTestActivity {

    private final static String LOG_TAG = TestSummaryActivity.class.getSimpleName();
    /**
     * Static copy of this activity, set in onCreate; ResultAdapter passes it to each test case
     * constructor it calls by reflection.
     */
    private static Context appContext;
    private Context activityContext;
    /**
     * The list rows in display order. The adapter, the counts, the report and the rerun path all
     * read this list, and it is saved under "data" when the activity is recreated.
     */
    private ArrayList<ParcelableTestCase> results;
    private ReportHandler handler;
    private ResultAdapter adapter = null;
    private Button evaluateButton, endButton;
    private TextView passText, failText;
    /**
     * retryUpload resends while this is below maxRetryCount, and only the end button resets it to
     * zero. Example: counts 0, 1 and 2 each trigger a resend, so one end click sends at most four
     * times before the 400 error dialog appears.
     */
    private int retryCount = 0;
    private final int maxRetryCount = 3;
    private ProgressDialog progressDialog = null;
    /**
     * The last report built by buildReportJson, kept so that retryUpload can resend the same
     * object without rebuilding it.
     */
    JSONObject reportJson;

    /**
     * Posts message 5 with no object, so the handler formats the string resource using the status
     * code as its argument.
     */
    private void showHttpError(int code) {
        handler.sendMessage(handler.obtainMessage(5, R.string.login_fail_http_response, code));
    }

    /**
     * Parses the body of an HTTP 200 reply. Status 1 with "evaluate" equal to 1 keeps the screen
     * open; status 1 with evaluate 0, null or absent closes it. Status 409 shows the transaction
     * id message, and any other status shows the server's own "error" text. A body that can't be
     * read this way shows the 400 error.
     */
    private void handleResponse(String result) {
        try {
            JSONObject json = new JSONObject(result);
            int status = json.getInt("status");
            if (status == 1) {
                int isEvaluate = 0;
                if (json.has("evaluate") && !json.isNull("evaluate")) {
                    isEvaluate = json.getInt("evaluate");
                }

                if (isEvaluate == 1) {
                    dispatchEvaluateResult(false);
                } else {
                    dispatchEvaluateResult(true);
                }
            } else if (status == 409) {
                // Replaces any server text so the dialog shows the local transaction id message.
                json.put("error", activityContext.getString(R.string.transaction_id_error));
                handler.sendMessage(handler.obtainMessage(5, json));
            } else {
                // Copies the server's own error text back in place; if the key is missing,
                // getString throws and the catch below shows the 400 dialog.
                json.put("error", json.getString("error"));
                handler.sendMessage(handler.obtainMessage(5, json));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showHttpError(HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }

    /**
     * Builds the report and posts it as message 1 for the handler to send; isEvaluate reaches the
     * server as the string "1" or "0". Without a network it shows the network error dialog and
     * sends nothing. The buttons are disabled first and are enabled again by the reply path or
     * when an error dialog is closed.
     */
    private void uploadReport(boolean isEvaluate) {

        if (Assistant.checkNetwork(activityContext)) {
            // Get url from settings
            String url = AppPreferences.get(activityContext, AppPreferences.PREF.WEB_SERVICE_URL, "");
            String uuid = AppPreferences.get(activityContext, AppPreferences.PREF.UUID, "");
            try {
                requestDisableButtons();
                // Build json data for report
                buildReportJson();
                showProgressDialog();
                reportJson.put("url", url);
                reportJson.put("uuid", uuid);
                if (isEvaluate) {
                    reportJson.put("evaluate", "1");
                } else {
                    reportJson.put("evaluate", "0");
                }
                handler.sendMessage(handler.obtainMessage(1, reportJson));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showNetworkError();
        }
    }

    /**
     * true posts message 2, which clears the stored state and closes the screen; false posts
     * message 3, which keeps the screen open. Both paths enable the buttons first.
     */
    private void dispatchEvaluateResult(boolean result) {
        requestEnableButtons();
        if (result) {
            handler.sendMessage(handler.obtainMessage(2));
        } else {
            handler.sendMessage(handler.obtainMessage(3));
        }
    }

    /**
     * When the CHECK_ACCOUNT preference is on and Assistant reports an account, this shows the
     * account dialog (message 6) instead of uploading. Returning from sync settings under request
     * code 4 runs this check again, so the upload waits until the check passes.
     */
    private void checkAccountThenUpload() {
        boolean check = AppPreferences.get(activityContext, AppPreferences.PREF.CHECK_ACCOUNT, false);
        if (check && Assistant.hasAccount(activityContext)) {
            handler.sendMessage(handler.obtainMessage(6));
        } else {
            uploadReport(false);
        }
    }

    /**
     * Handle finished report from handler
     *
     * @param success true to clear the report state and close the screen afterwards
     */
    private void onReportFinished(boolean success) {
        dismissProgressDialog();
        Toast.makeText(activityContext, R.string.report_success, Toast.LENGTH_SHORT).show();
        if (success) {
            // Message 4 finishes the activity one second later; the preferences are cleared at
            // once, before that close.
            handler.sendMessageDelayed(handler.obtainMessage(4), 1000);
            clearReportState();
        }
    }

    /**
     * Build json data before send report
     *
     * @throws JSONException failed to build JSON
     */
    private void buildReportJson() throws JSONException {
        JSONObject resultData = new JSONObject();
        boolean reportResult = true;

        reportJson = new JSONObject();
        // Only RESULT_OK and RESULT_FAIL rows go into RESULT_VALUE, keyed by enum name, and any
        // FAIL makes RESULT "FAIL". Example: rows OK, FAIL and one with another value give
        // RESULT_VALUE with two keys and RESULT "FAIL". With no such rows neither key is written,
        // and reportJson stays empty until the caller adds url, uuid and evaluate.
        for (ParcelableTestCase item : results) {
            String resultStr = null;
            switch (item.result) {
                case BaseTestCase.RESULT_OK:
                    resultStr = "SUCCESS";
                    break;
                case BaseTestCase.RESULT_FAIL:
                    resultStr = "FAIL";
                    reportResult = false;
                    break;
                default:
                    break;
            }
            if (resultStr != null) {
                resultData.put(item.testCase.getEnum().name(), resultStr);
            }
        }
        if (resultData.length() > 0) {
            reportJson.put("RESULT", reportResult ? "SUCCESS" : "FAIL");
            reportJson.put("RESULT_VALUE", resultData);
        }
    }

    private void showProgressDialog() {
        progressDialog = ProgressDialog.show(activityContext
                , activityContext.getString(R.string.reporting)
                , activityContext.getString(R.string.please_wait));

    }

    /**
     * Called on an HTTP 408 reply; it resends the saved reportJson as it stands.
     */
    private void retryUpload() {
        FuncLog.debug(LOG_TAG, "retryUploadTransaction count= " + retryCount);

        if (retryCount < maxRetryCount) {
            if (Assistant.checkNetwork(activityContext)) {
                retryCount++;
                handler.sendMessage(handler.obtainMessage(1, reportJson));
            } else {
                showNetworkError();
            }
        } else {
            showHttpError(HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }

    /**
     * Posts message 5 with a JSON object, so the dialog shows its "error" text.
     */
    private void showNetworkError() {
        try {
            JSONObject json = new JSONObject();
            json.put("error", activityContext.getString(R.string.check_network));
            handler.sendMessage(handler.obtainMessage(5, json));
        } catch (JSONException e) {
            FuncLog.error(LOG_TAG, "networkError " + e);
        }
    }

    /**
     * Any result other than RESULT_OK counts as a fail. Example: two RESULT_OK rows and one row
     * with any other value show pass:2 and fail:1.
     */
    private void updateCounts() {
        int counts[] = new int[2];
        for (ParcelableTestCase item : results) {
            if (item.result == BaseTestCase.RESULT_OK) {
                counts[0]++;
            } else {
                counts[1]++;
            }
        }
        String s = activityContext.getString(R.string.pass) + ":" + String.valueOf(counts[0]);
        passText.setText(s);
        s = activityContext.getString(R.string.fail) + ":" + String.valueOf(counts[1]);
        failText.setText(s);
    }

    private void openSyncSettings() {
        // Request code 4 brings the user back through onActivityResult into
        // checkAccountThenUpload.
        startActivityForResult(new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS), 4);
    }

    private void requestDisableButtons() {
        // Goes through message 8, so the button change runs on the handler's thread;
        // requestEnableButtons does the same with message 7.
        handler.sendMessage(handler.obtainMessage(8));
    }

    private void disableButtons() {
        evaluateButton.setEnabled(false);
        endButton.setEnabled(false);
    }

    private void requestEnableButtons() {
        handler.sendMessage(handler.obtainMessage(7));
    }

    private void enableButtons() {
        evaluateButton.setEnabled(true);
        endButton.setEnabled(true);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void clearReportState() {
        // Used both after a finished report and on a confirmed exit.
        AppPreferences.removeAll(activityContext);
    }

    /**
     * Handle result from TestActivity. Pass or Fail of specific TestCase
     *
     * @param requestCode from requesting activity
     * @param resultCode from result of activity
     * @param data return data from activity
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FuncLog.debug(LOG_TAG , "onActivityResult");
        if (requestCode == 3) { //Test result from test page
            if (resultCode == RESULT_OK) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> m = (HashMap<String, Object>) data.getSerializableExtra("results");
                TestCaseManager.TEST_CASE testCase = (TestCaseManager.TEST_CASE) m.get("TEST_CASE");
                Integer result = (Integer) m.get("RESULT");
                // Only the first row whose enum name matches gets the new result; with no match
                // the list is unchanged but still redrawn.
                for (ParcelableTestCase item : results) {
                    if (item.testCase.getEnum().name() .equals(testCase.name())) {
                        item.result = result;
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
                updateCounts();
            }
        } else if (requestCode == 4) { // Sync setting, add account

            checkAccountThenUpload();
        }
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly. It asks first, and OK clears the stored
        // preferences before finishing.
        AlertDialog.Builder ad = new AlertDialog.Builder(activityContext);
        ad.setTitle(R.string.app_name);
        ad.setMessage(R.string.confirm_exit);
        ad.setIcon(R.drawable.ic_launcher);
        ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                clearReportState();
                finish();
            }
        });
        ad.setNegativeButton(android.R.string.no, null);
        ad.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        appContext = this;
        // The handler must exist before any button or reply path posts to it.
        handler = new ReportHandler(new ServerAPI(), this);
        RTIStatus.setStatus(activityContext, RTIStatus.eStatus.SUMMARY);
        setContentView(R.layout.layout_test_result_summary);

        results = new ArrayList<>();
        final ListView listView = (ListView) findViewById(R.id.lv_result);

        passText = (TextView) findViewById(R.id.tv_summary_p);
        failText = (TextView) findViewById(R.id.tv_summary_n);
        if (savedInstanceState == null) { // first time
            // Rows follow the manager's order. A row is added for each map key that is a TEST_CASE
            // equal to the case's enum and has a hardware class. Keys of other types are skipped,
            // a case missing from the map gets no row, and the intent must carry "results".
            List<BaseTestCase> testCaseList = testCaseManager.getTestCases();
            @SuppressWarnings("unchecked")
            HashMap<String, Integer> m = (HashMap<String, Integer>) getIntent().getSerializableExtra("results");
            for (BaseTestCase tc : testCaseList) {
                for (Object key : m.keySet()) {
                    if (key instanceof TestCaseManager.TEST_CASE
                            && tc.getEnum() != null
                            && tc.getEnum().equals(key)
                            && ((TestCaseManager.TEST_CASE) key).getHwClass() != null) {
                        results.add(new ParcelableTestCase(tc, m.get(key)));
                    }
                }
            }
        } else { // live restore
            // Restores the list saved by onSaveInstanceState, with each row rebuilt through
            // ParcelableTestCase.CREATOR.
            results = savedInstanceState.getParcelableArrayList("data");
        }

        adapter = new ResultAdapter();
        listView.setAdapter(adapter);
        // Reruns one case: TestActivity gets a one-item list, the retest flag and the row's last
        // result, and its answer comes back under request code 3.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View view, int position, long id) {
                BaseTestCase tc = results.get(position).testCase;
                if (tc != null) {
                    Intent intent = new Intent(getBaseContext(), TestActivity.class);
                    ArrayList<BaseTestCase> selectedTestCases = new ArrayList<>();

                    FuncLog.debug(LOG_TAG, "Preparing test case into list " + tc.toString());
                    selectedTestCases.add(tc);

                    intent.putParcelableArrayListExtra("test_case", selectedTestCases);
                    intent.putExtra("test_type", TestActivity.TEST_TYPE_PROFILE);
                    intent.putExtra("retest", true);
                    intent.putExtra("lastStatus", results.get(position).result);
                    startActivityForResult(intent, 3);
                }
            }
        });
        evaluateButton = (Button) findViewById(R.id.btn_evaluate);
        evaluateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Evaluate uploads with evaluate "1" and skips both the account check and the
                // retry reset.
                uploadReport(true);
            }
        });

        endButton = (Button) findViewById(R.id.btn_end);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the retry count, then may show the account dialog before uploading with
                // evaluate "0".
                retryCount = 0;
                checkAccountThenUpload();
            }
        });

        if (results.size() > 0) {
            adapter.notifyDataSetChanged();
        }
        updateCounts();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Rows are written with ParcelableTestCase.writeToParcel and read back in onCreate under
        // the same key.
        outState.putParcelableArrayList("data", results);
        super.onSaveInstanceState(outState);
    }

    /** Runs the UI steps of the report flow; holds the activity through a weak reference. */
    private static final class ReportHandler extends Handler {

        /**
         * Sends reports; onCreate makes one instance per activity.
         */
        ServerAPI reporter;
        /**
         * Set from activityRef at the start of each message; the dialog listeners below read it
         * when clicked.
         */
        TestSummaryActivity activity;
        private WeakReference<Activity> activityRef;

        ReportHandler(ServerAPI reporter, TestSummaryActivity activity) {
            this.reporter = reporter;
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message codes: 8 and 7 disable and enable the buttons, 5 shows an error, 1 sends the
            // report, 2 and 3 end a report, 6 shows the account dialog, and 4 closes the screen.
            switch (msg.what) {
                case 8:
                    activity = (TestSummaryActivity) activityRef.get();
                    activity.disableButtons();
                    break;

                case 7:
                    activity = (TestSummaryActivity) activityRef.get();
                    activity.enableButtons();
                    break;

                case 5:
                    JSONObject error = null;
                    int msgId = 0;
                    int statusCode = -1;
                    // Errors arrive in one of two forms: a JSON object with an "error" key, or a
                    // string resource id in arg1 with an HTTP status in arg2 as its format
                    // argument.
                    if (msg.obj != null) {
                        error = (JSONObject) msg.obj;
                    } else {
                        msgId = msg.arg1;
                        statusCode = msg.arg2;
                    }
                    activity = (TestSummaryActivity) activityRef.get();
                    activity.dismissProgressDialog();
                    AlertDialog.Builder ad = new AlertDialog.Builder(activity);
                    ad.setTitle(R.string.error);
                    if (error == null) {
                        ad.setMessage(activity.getString(msgId, statusCode));
                    } else {
                        try {
                            ad.setMessage(error.getString("error"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    ad.setIcon(R.drawable.icono_warning);

                    // OK and cancel both enable the buttons again, because the upload path
                    // disabled them.
                    ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.enableButtons();
                            dialog.dismiss();
                        }
                    });
                    ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            activity.enableButtons();
                            dialog.dismiss();
                        }
                    });
                    ad.show();
                    break;

                case 1:
                    JSONObject report = (JSONObject) msg.obj;
                    activity = (TestSummaryActivity) activityRef.get();
                    // ServerAPI calls back with the HTTP status and body: 200 is parsed, 408
                    // resends, and any other status shows the HTTP error dialog.
                    reporter.reportTransaction(activity, report,
                            new ServerAPICallback.ServerResult() {

                                @Override
                                public void onServerResult(int status, String result) {
                                    FuncLog.debug(LOG_TAG, "result= " + result + ", status= " + status);
                                    TestSummaryActivity activity = (TestSummaryActivity) activityRef.get();
                                    // A screen closed meanwhile takes no reply.
                                    if (activity == null || activity.isDestroyed()) {
                                        return;
                                    }
                                    if (status == HttpURLConnection.HTTP_OK) {
                                        activity.handleResponse(result);
                                    } else if (status == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                                        activity.retryUpload();
                                    } else {
                                        activity.showHttpError(status);
                                    }
                                }
                            });
                    break;

                case 2:
                    activity = (TestSummaryActivity) activityRef.get();
                    activity.onReportFinished(true);
                    break;

                case 3:
                    activity = (TestSummaryActivity) activityRef.get();
                    activity.onReportFinished(false);
                    break;

                case 6:
                    activity = (TestSummaryActivity) activityRef.get();
                    activity.dismissProgressDialog();
                    AlertDialog.Builder accountBuilder = new AlertDialog.Builder(activity);
                    accountBuilder.setTitle(R.string.app_name);
                    accountBuilder.setMessage(activity.getString(R.string.remove_account_content));
                    accountBuilder.setIcon(R.drawable.icono_warning);

                    accountBuilder.setPositiveButton(R.string.setting,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens sync settings; the result returns under request code 4
                                    // and runs the account check again.
                                    activity.openSyncSettings();
                                }
                            });
                    accountBuilder.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    accountBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            activity.enableButtons();
                        }
                    });
                    accountBuilder.show();
                    break;

                case 4:
                    // Posted one second late by onReportFinished after a report that closes the
                    // screen.
                    activity = (TestSummaryActivity) activityRef.get();
                    activity.finish();
                    break;
            }
        }
    }

    /**
     * Draws each row from results. The icon and name come from a new test case built by reflection
     * from the enum's hardware class.
     */
    private class ResultAdapter extends BaseAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int idx) {
            return results.get(idx);
        }

        @Override
        public long getItemId(int idx) {
            return idx;
        }

        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Each row is inflated once and then reused through the ViewHolder stored in its tag.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();
                // With a non-null root, inflate attaches the item to that new RelativeLayout and
                // returns the layout, so the list row is this wrapper.
                view = inflater.inflate(R.layout.list_item_test_summary, new RelativeLayout(getApplicationContext()));
                holder.iconView = (ImageView) view.findViewById(R.id.img_icon);
                holder.nameView = (TextView) view.findViewById(R.id.tv_name);
                holder.resultView = (ImageView) view.findViewById(R.id.img_result);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            TestCaseManager.TEST_CASE testCase = results.get(index).testCase.getEnum();
            Integer result = results.get(index).result;

            Class<?> clazz = testCase.getHwClass();
            try {
                // The hardware class needs a constructor taking a Context. If that lookup or the
                // call fails, the exception is logged and the view is returned without these
                // updates.
                Constructor<?> c = clazz.getDeclaredConstructor(Context.class);
                BaseTestCase caseInstance = (BaseTestCase) c.newInstance(appContext);
                holder.iconView.setImageResource(caseInstance.getIcon());
                holder.nameView.setText(getBaseContext().getString(caseInstance.getNameId()));
                // Values other than -1 and 2 clear the result image.
                if (result == BaseTestCase.RESULT_OK) {
                    holder.resultView.setImageResource(R.drawable.ok);
                } else if (result == BaseTestCase.RESULT_FAIL) {
                    holder.resultView.setImageResource(R.drawable.error);
                } else {
                    holder.resultView.setImageDrawable(null);
                }
            } catch (Exception e) {
                FuncLog.error(LOG_TAG, "Exception: " + e);
            }
            return view;
        }

        private class ViewHolder {
            ImageView iconView;
            TextView nameView;
            ImageView resultView;
        }
    }
}
