/*
 * Shows the test cases from testCaseManager as a selectable list, launches TestActivity for one or
 * several of them, stores the per-case results it returns, and uploads a JSON report of those
 * results to a web service when the end button is pressed. The items list is the state everything
 * shares: the adapter draws it, menu and list clicks flip its selected flags, onActivityResult
 * writes results into it, and buildResultJson reads them back. On first creation a profile config
 * can narrow items to the profile's cases and open a dialog that offers to run them all. Uploads
 * and dialogs run as ResultHandler messages, and the server reply is routed by HTTP status to
 * handleUploadResponse, retryUpload or showHttpError.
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
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.functiontest.filesystem.ProfileConfigReader;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.testcase.testcase.TestCaseTitle;
import com.quanonix.rti.R;
import com.quanonix.rti.app.AppPreferences;
import com.quanonix.rti.server.ServerAPI;
import com.quanonix.rti.server.ServerAPICallback;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseTestActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Set to this activity in onCreate, so toasts, preferences and dialogs built from it use the
     * activity itself, not the application context.
     */
    private static Context appContext;

    // handler message codes
    private static final int MSG_REPORT_ERROR = 256;
    private static final int MSG_CHECK_ACCOUNT = 257;
    /**
     * Carries the report JSONObject in obj; the handler passes it to ServerAPI.reportTransaction.
     */
    private static final int MSG_UPLOAD_START = 258;
    /**
     * Leads to onReportSuccess(false): a toast only, and the screen stays open.
     */
    private static final int MSG_REPORT_EVALUATE = 259;
    /**
     * Leads to onReportSuccess(true): a toast, preferences cleared and the screen finished one
     * second later.
     */
    private static final int MSG_REPORT_SUCCESS = 260;
    /**
     * Sent with a 1000 ms delay by onReportSuccess so the success toast is seen before finish().
     */
    private static final int MSG_FORCE_FINISH = 261;
    private static final int MSG_ENABLE_END_BUTTON = 262;
    private static final int MSG_DISABLE_END_BUTTON = 263;

    // test types passed to TestActivity
    private static final int TEST_CASE_SINGLE = 1;
    /**
     * Sent as the "test_type" extra: a row click sends SINGLE, the play menu sends SELECT, and
     * TYPE_ALL below is sent by the profile dialog and the retry result.
     */
    private static final int TEST_CASE_SELECT = 2;

    // test result values
    private static final int RESULT_SUCCESS = -1;
    /**
     * A row's result is compared with these two values; -1 matches Activity.RESULT_OK. Any other
     * value shows no icon and is left out of the uploaded report.
     */
    private static final int RESULT_FAIL = 2;

    /**
     * One entry per list row, title rows included; loadConfig may replace it with a profile
     * subset, and a recreated activity restores it from saved state.
     */
    private ArrayList<ParcelableTestCase> items;
    /**
     * Holds the cases for the next TestActivity launch; each launch path rebuilds it first because
     * startTestActivity sends whatever it holds.
     */
    private ArrayList<BaseTestCase> selectedTestCases;
    /**
     * Hidden until a result comes back, so the end button is only reachable once something has
     * run.
     */
    private LinearLayout btnLayout;
    private Button endButton;
    private ProgressDialog progressDialog;
    private ResultHandler handler;

    /**
     * Stays null until the first onCreateOptionsMenu, which makes updatePlayMenu a no-op before
     * the menu exists.
     */
    private Menu menu = null;
    private TestListAdapter adapter = null;
    /**
     * Kept after an upload starts so retryUpload can resend the same object without rebuilding it.
     */
    JSONObject resultJson;
    AlertDialog individualDialog;
    //profile test case
    private JSONObject config;
    /**
     * Set when the profile dialog opens and saved in onSaveInstanceState so it survives
     * recreation.
     */
    private boolean profileMode = false;
    /**
     * Counts resends after timeouts; retryUpload allows at most three.
     */
    private int retryCount = 0;
    private final int TYPE_ALL = 3;

    /**
     * REQUEST_TEST results are parsed in onActivityResult, a REQUEST_RETRY result restarts all
     * tests, and REQUEST_SYNC_SETTINGS has no branch there.
     */
    private final int REQUEST_TEST = 16;
    private final int REQUEST_RETRY = 17;
    private final int REQUEST_SYNC_SETTINGS = 18;

    /**
     * Matches by exact runtime class with ==, so a subclass does not match; returns the first
     * matching row or null.
     */
    private ParcelableTestCase findItemByClass(Class<?> cls) {
        for (ParcelableTestCase item : items) {
            if (item.testCase.getClass() == cls) {
                return item;
            }
        }
        return null;
    }

    /**
     * Sends selectedTestCases as they stand, so callers fill it first; when a profile config was
     * loaded its JSON goes along as "extra_data" on every launch, single runs included.
     */
    private void startTestActivity(int type) {
        Intent intent = new Intent(getBaseContext(), TestActivity.class);
        intent.putParcelableArrayListExtra("test_case", selectedTestCases);
        intent.putExtra("test_type", type);
        if (config != null) {
            intent.putExtra("extra_data", config.toString()); //send profile list
        }
        startActivityForResult(intent, REQUEST_TEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TEST) {
            // A cancelled test run closes this screen as well.
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            } else if (data.getBooleanExtra("profile", false)) {
                // A profile run forwards the result intent itself to TestSummaryActivity by
                // retargeting it with setClass, so all its extras arrive unchanged.
                data.setClass(this, TestSummaryActivity.class);
                startActivity(data);
                finish();
            } else {
                // "results" maps TEST_CASE keys to Integer results; keys of any other type are
                // skipped, and each key whose class matches a row writes that row's result and
                // reveals the end button layout.
                @SuppressWarnings("deprecation") final HashMap<?, ?>
                        map = (HashMap<?, ?>) data.getSerializableExtra("results");
                for (Object k : map.keySet()) {
                    if (k instanceof TestCaseManager.TEST_CASE) {
                        ParcelableTestCase val = findItemByClass(((TestCaseManager.TEST_CASE) k).getHwClass());
                        if (val != null) {
                            val.result = (Integer) map.get(k);
                            btnLayout.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_RETRY) {
            startTestActivity(TYPE_ALL);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be set before loadConfig, which reads profiles and builds the dialog through
        // appContext.
        appContext = this;
        items = new ArrayList<ParcelableTestCase>();
        adapter = new TestListAdapter();
        selectedTestCases = new ArrayList<BaseTestCase>();
        // The handler holds the activity only weakly, so queued messages do not keep a closed
        // screen alive.
        handler = new ResultHandler(new ServerAPI(), this);
        if (savedInstanceState == null) {
            // First creation builds one row per test case and then applies the profile; a restored
            // activity takes the saved rows, selections and results instead and does not reload
            // the config.
            for (BaseTestCase t : testCaseManager.getTestCases()) {
                items.add(new ParcelableTestCase(t));
            }
            loadConfig();
        } else {
            items = savedInstanceState.getParcelableArrayList("data");
            profileMode = savedInstanceState.getBoolean("profilemode",false);
        }

        // Runs after items is set because the adapter reads items on every call.
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        FuncLog.debug(TAG, "onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Only the first menu instance is kept; updatePlayMenu then shows play only when some row
        // is selected.
        if (this.menu == null) {
            this.menu = menu;
            updatePlayMenu();
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.action_selectall:
            case R.id.action_removeall: {
                // Sets the flag on every non-title row; title rows keep theirs.
                final boolean select = item.getItemId() == R.id.action_selectall;
                for (ParcelableTestCase t : items) {
                    if (!(t.testCase instanceof TestCaseTitle))
                        t.selected = select;
                }
                updatePlayMenu();
                adapter.notifyDataSetChanged();
                break;
            }
            case R.id.action_play: {
                // A fresh list each time, so earlier picks do not pile up; with nothing selected
                // no test starts.
                selectedTestCases = new ArrayList<BaseTestCase>();

                for (ParcelableTestCase val : items) {
                    if (val.selected) {
                        FuncLog.debug(TAG, "Preparing test case into list " + val.testCase.toString());
                        selectedTestCases.add(val.testCase);
                    }
                }
                if (selectedTestCases.size() > 0) {
                    startTestActivity(TEST_CASE_SELECT);
                }
                // the play item is passed on to the superclass as well
            }
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Visibility of play is recomputed on each resume, as selections may have changed.
        updatePlayMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Saving items keeps selections and results across recreation, as onCreate reads them back
        // under the same keys.
        savedState.putParcelableArrayList("data", items);
        savedState.putBoolean("profilemode",profileMode);
        super.onSaveInstanceState(savedState);
    }

    /**
     * Draws two kinds of rows from items: group titles (view type 0) and test cases (view type 1).
     */
    private class TestListAdapter extends BaseAdapter {

        private class ViewHolder {
            ImageView icon;
            TextView name;
            ImageView result;
            RelativeLayout checkboxLayout;
            CheckBox checkBox;
            //for case title
            TextView selectAll;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns null for unselected rows; the click listener reads items directly and does
            // not use this.
            return items.get(i).selected ? items.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            final ParcelableTestCase item = items.get(position);
            final BaseTestCase testCase = item.testCase;
            // A null test case counts as a normal row; only TestCaseTitle rows get type 0,
            // matching the two types in getViewTypeCount so recycled views are only reused for
            // rows of the same kind.
            return (testCase == null || !(testCase instanceof TestCaseTitle)) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Groups are defined by isAutoTestCase: returns true if any non-title row in the same
         * group as the title is unselected.
         */
        private boolean hasUnselected(boolean isAuto) {
            for (ParcelableTestCase item : items) {
                if (item.testCase instanceof TestCaseTitle)
                    continue;
                if (isAuto == item.testCase.isAutoTestCase()) {
                    if (!item.selected)
                        return true;
                }
            }
            return false;
        }

        /**
         * Gives the number the title string is formatted with; for example three selected auto
         * cases make the auto title read with 3.
         */
        private int countSelected(boolean isAuto) {
            int count = 0;
            for (ParcelableTestCase item : items) {
                if (item.testCase instanceof TestCaseTitle)
                    continue;
                if (isAuto == item.testCase.isAutoTestCase()) {
                    if (item.selected)
                        count++;
                }
            }
            return count;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            ViewHolder holder = null;

            // inflate with a non-null root attaches the layout to the new RelativeLayout and
            // returns that wrapper, so v is the wrapper and the findViewById calls search inside
            // it; the holder caches the lookups for reuse.
            if (convertView == null) {
                final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();
                if (getItemViewType(position) == 0) {
                    v = vi.inflate(R.layout.list_item_title_main, new RelativeLayout(getApplicationContext()));
                    holder.name = (TextView) v.findViewById(R.id.tv_name);
                    holder.selectAll = (TextView) v.findViewById(R.id.tv_select);
                } else {
                    v = vi.inflate(R.layout.list_item_main, new RelativeLayout(getApplicationContext()));
                    holder.icon = (ImageView) v.findViewById(R.id.img_icon);
                    holder.name = (TextView) v.findViewById(R.id.tv_name);
                    holder.result = (ImageView) v.findViewById(R.id.img_result);
                    holder.checkBox = (CheckBox) v.findViewById(R.id.chk_select);
                    holder.checkboxLayout = (RelativeLayout) v.findViewById(R.id.lo_chkbox);
                }
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            final ParcelableTestCase item = items.get(position);
            if (getItemViewType(position) == 0) {
                holder.name.setText(getBaseContext().getString(item.testCase.getNameId(),
                        countSelected(item.testCase.isAutoTestCase())));
                // Shows select_all while any row of the group is unselected and remove_all once
                // all are selected, the same rule the title click follows.
                holder.selectAll.setText(hasUnselected(item.testCase.isAutoTestCase()) ? R.string.select_all : R.string.remove_all);
            } else {
                holder.icon.setImageResource(item.testCase.getIcon());
                holder.name.setText(getBaseContext().getString(item.testCase.getNameId()));
                if (item.result == RESULT_SUCCESS) {
                    holder.result.setVisibility(View.VISIBLE);
                    holder.result.setImageResource(R.drawable.ok);
                } else if (item.result == RESULT_FAIL) {
                    holder.result.setVisibility(View.VISIBLE);
                    holder.result.setImageResource(R.drawable.error);
                } else {
                    holder.result.setVisibility(View.GONE);
                }
                holder.checkBox.setChecked(item.selected);
                // Set again on every bind because rows are recycled; the listener captures this
                // position's item and flips only its flag.
                holder.checkboxLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.selected = !item.selected;
                        updatePlayMenu();
                        notifyDataSetChanged();
                    }
                });
            }

            return v;
        }
    }

    /**
     * Static with a weak reference so pending messages do not pin the activity; the activity field
     * is refreshed from the reference at each message, and dialog listeners read that field when
     * clicked.
     */
    private static final class ResultHandler extends Handler {
        ServerAPI uploader;
        MainActivity activity;
        private WeakReference<Activity> activityRef;

        ResultHandler(ServerAPI uploader, MainActivity activity) {
            this.uploader = uploader;
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPLOAD_START:
                    JSONObject report = (JSONObject) msg.obj;
                    activity = (MainActivity) activityRef.get();
                    uploader.reportTransaction(activity, report,
                            new ServerAPICallback.ServerResult() {
                                @Override
                                public void onServerResult(int code, String result) {
                                    FuncLog.debug(TAG, "result= " + result + ", status= " + code);
                                    // The reply may arrive later, so the reference is read again
                                    // rather than reusing the field.
                                    MainActivity activity = (MainActivity) activityRef.get();
                                    // A screen closed meanwhile takes no reply.
                                    if (activity == null || activity.isDestroyed()) {
                                        return;
                                    }
                                    // 200 passes the body on for parsing, 408 leads to a resend,
                                    // and any other code shows the error dialog with that code.
                                    if (code == HttpURLConnection.HTTP_OK) {
                                        activity.handleUploadResponse(result);
                                    } else if (code == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                                        activity.retryUpload();
                                    } else {
                                        activity.showHttpError(code);
                                    }

                                }
                            });
                    break;
                case MSG_REPORT_ERROR: {
                    // Errors come in two forms: obj holding JSON whose "error" string is shown as
                    // it is, or obj null with arg1 a string resource formatted with the HTTP code
                    // in arg2.
                    int msgId = 0;
                    int httpCode = -1;
                    JSONObject errorMessage = null;
                    if (msg.obj != null) {
                        errorMessage = (JSONObject) msg.obj;
                    } else {
                        msgId = msg.arg1;
                        httpCode = msg.arg2;
                    }
                    activity = (MainActivity) activityRef.get();
                    activity.dismissProgress();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.error);
                    if (errorMessage == null) {
                        builder.setMessage(activity.getString(msgId, httpCode));
                    } else {
                        try {
                            builder.setMessage(errorMessage.getString("error"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    builder.setIcon(R.drawable.icono_warning);
                    // Both OK and cancel re-enable the end button, so the user can try the upload
                    // again.
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.enableEndButton();
                            dialog.dismiss();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            activity.enableEndButton();
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    break;
                }
                case MSG_DISABLE_END_BUTTON: {
                    activity = (MainActivity) activityRef.get();
                    activity.disableEndButton();
                    break;
                }
                case MSG_ENABLE_END_BUTTON: {
                    activity = (MainActivity) activityRef.get();
                    activity.enableEndButton();
                    break;
                }
                case MSG_REPORT_SUCCESS: {
                    activity = (MainActivity) activityRef.get();
                    activity.onReportSuccess(true);
                    break;
                }
                case MSG_REPORT_EVALUATE: {
                    activity = (MainActivity) activityRef.get();
                    activity.onReportSuccess(false);
                    break;
                }
                case MSG_FORCE_FINISH: {
                    activity = (MainActivity) activityRef.get();
                    activity.finish();
                    break;
                }
                case MSG_CHECK_ACCOUNT: {
                    activity = (MainActivity) activityRef.get();
                    activity.dismissProgress();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(activity.getString(R.string.remove_account_content));
                    builder.setIcon(R.drawable.icono_warning);
                    // Settings opens the system sync settings; only cancelling the dialog, not the
                    // negative button, re-enables the end button.
                    builder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.openSyncSettings();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            activity.enableEndButton();
                        }
                    });
                    builder.show();
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void initViews() {
        ListView list = (ListView) findViewById(R.id.lv_main);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            //select all or remove all while test case title is clicked
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A title click selects its whole group when any member is unselected, and
                // otherwise clears the group; with three cases and two selected, one click selects
                // all three and the next clears all three.
                ParcelableTestCase item = items.get(i);
                // Cleared even for a title click, so a later launch cannot reuse an older pick.
                selectedTestCases = new ArrayList<BaseTestCase>();
                if (item != null) {
                    if (item.testCase instanceof TestCaseTitle) {
                        boolean allAlreadySelected = true;
                        for (ParcelableTestCase t : items) {
                            if (t.testCase instanceof TestCaseTitle)
                                continue;
                            if (t.testCase.isAutoTestCase() == item.testCase.isAutoTestCase()) {
                                if (!t.selected) {
                                    t.selected = true;
                                    allAlreadySelected = false;
                                }
                            }
                        }

                        if (allAlreadySelected) {
                            for (ParcelableTestCase t : items) {
                                if (t.testCase instanceof TestCaseTitle)
                                    continue;
                                if (t.testCase.isAutoTestCase() == item.testCase.isAutoTestCase()) {
                                    t.selected = false;
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // A normal row runs just its own case and leaves all selection flags
                        // unchanged.
                        selectedTestCases.add(item.testCase);
                        startTestActivity(TEST_CASE_SINGLE);
                    }
                }
            }
        });

        list.setAdapter(adapter);
        btnLayout = (LinearLayout) findViewById(R.id.layout_btn);
        endButton = (Button) findViewById(R.id.btn_end);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEndClicked();
            }
        });
    }

    private void showHttpError(int code) {
        // Uses the resource-and-code form of MSG_REPORT_ERROR.
        handler.sendMessage(handler.obtainMessage(MSG_REPORT_ERROR,
                R.string.login_fail_http_response, code));
    }

    /**
     * Status 1 means accepted: an "evaluate" of 1 takes the evaluate path, while a missing, null
     * or other value takes the success path that closes the screen; for example
     * {"status":1,"evaluate":1} ends in MSG_REPORT_EVALUATE. Status 409 replaces the error text
     * with the transaction-id message.
     */
    private void handleUploadResponse(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            int status = jsonObj.getInt("status");
            if (status == 1) {
                int evaluate = jsonObj.has("evaluate") && !jsonObj.isNull("evaluate") ?
                        jsonObj.getInt("evaluate") : 0;
                if (evaluate == 1) {
                    notifyUploadDone(false);
                } else {
                    notifyUploadDone(true);
                }

            } else if (status == 409) {
                jsonObj.put("error", appContext.getString(R.string.transaction_id_error));
                handler.sendMessage(handler.obtainMessage(MSG_REPORT_ERROR, jsonObj));
            } else {
                // If the body has no "error" key, getString throws and the error dialog shows
                // code 400, as for a body that is no JSON.
                jsonObj.put("error", jsonObj.getString("error"));
                handler.sendMessage(handler.obtainMessage(MSG_REPORT_ERROR, jsonObj));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showHttpError(HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }

    private void notifyUploadDone(boolean success) {
        // Queued before the report message, so the button is enabled before the toast and finish
        // are handled.
        sendEnableEndButton();
        if (success) {
            handler.sendMessage(handler.obtainMessage(MSG_REPORT_SUCCESS));
        } else {
            handler.sendMessage(handler.obtainMessage(MSG_REPORT_EVALUATE));
        }
    }

    private void updatePlayMenu() {
        if (menu != null) {
            boolean enable = false;
            // Play is shown when at least one row of any kind has its flag set.
            for (ParcelableTestCase item : items) {
                if (item.selected) {
                    enable = true;
                    break;
                }
            }
            MenuItem play = menu.findItem(R.id.action_play);
            play.setVisible(enable);
        }
    }

    /**
     * With anim the screen finishes after 1000 ms and all app preferences are cleared at once;
     * without it only the toast is shown.
     */
    private void onReportSuccess(boolean anim) {
        dismissProgress();
        Toast.makeText(appContext, R.string.report_success, Toast.LENGTH_SHORT).show();
        if (anim) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_FORCE_FINISH), 1000);
            resetUploadState();
        }
    }

    private void loadConfig() {
        FuncLog.debug(TAG, "setupConfig");
        // Rows are kept if getEnum() is null or its text is among the "profile_key" values, and
        // matching rows are also preselected and queued; for keys {A} and rows [title, A, B] the
        // list becomes [title, A] with A selected.
        config = new ProfileConfigReader().loadProfiles(appContext);
        selectedTestCases = new ArrayList<BaseTestCase>();
        ArrayList<ParcelableTestCase> selectedItems = new ArrayList<ParcelableTestCase>();
        try {
            if (config != null && config.has("profile")) {
                final JSONArray profiles = config.getJSONArray("profile");
                HashSet<String> enabledProfiles = new HashSet<String>();
                for (int i=0;i<profiles.length();i++) {
                    JSONObject profile = profiles.getJSONObject(i);
                    enabledProfiles.add(profile.getString("profile_key"));
                }
                for (ParcelableTestCase item : items) {
                    if (null == item.testCase.getEnum()) {
                        selectedItems.add(item);
                        continue;
                    }
                    if(enabledProfiles.contains(item.testCase.getEnum().toString())){
                        selectedItems.add(item);
                        item.selected = true;
                        selectedTestCases.add(item.testCase);
                    }
                }
                // Replaces items only when the config has a "profile" array; with no config or no
                // such key the full list stays.
                items = selectedItems;
                adapter.notifyDataSetChanged();
                updatePlayMenu();
                if (selectedTestCases.size() > 0) {
                    showIndividualDialog();
                } else {
                    // A profile that matches no case closes the screen.
                    finish();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose: btn_single just dismisses it and
     * leaves the preselected list for manual runs, and btn_all runs the cases loadConfig queued.
     */
    private void showIndividualDialog() {
        profileMode = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.individual_test_dialog, null);
        final Button btnShowResults = (Button) dialogView.findViewById(R.id.btn_single);
        final Button btnSendTests = (Button) dialogView.findViewById(R.id.btn_all);
        builder.setCustomTitle(dialogView);
        btnShowResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                individualDialog.dismiss();
            }
        });
        btnSendTests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTestActivity(TYPE_ALL);
            }
        });
        builder.setCancelable(false);
        individualDialog = builder.create();
        individualDialog.show();
    }

    private void onEndClicked() {
        // When account checking is on in preferences and an account exists, a warning dialog
        // appears instead of the upload.
        boolean checkAccount = AppPreferences.get(appContext, AppPreferences.PREF.CHECK_ACCOUNT, false);
        if (checkAccount && Assistant.hasAccount(appContext)) {
            handler.sendMessage(handler.obtainMessage(MSG_CHECK_ACCOUNT));
        } else {
            uploadResults(false);
        }
    }

    /**
     * Called in this class only with false, which sends "evaluate" as the string "0"; the JSON is
     * built and the progress shown before the message is queued, and without a network nothing is
     * built.
     */
    private void uploadResults(boolean force) {
        if (Assistant.checkNetwork(appContext)) {
            String url = AppPreferences.get(appContext, AppPreferences.PREF.WEB_SERVICE_URL, "");
            String uuid = AppPreferences.get(appContext, AppPreferences.PREF.UUID, "");
            try {
                sendDisableEndButton();
                buildResultJson();
                showProgressDialog();
                resultJson.put("url", url);
                resultJson.put("uuid", uuid);
                if (force) {
                    resultJson.put("evaluate", "1");
                } else {
                    resultJson.put("evaluate", "0");
                }
                handler.sendMessage(handler.obtainMessage(MSG_UPLOAD_START, resultJson));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showNetworkError();
        }
    }

    /**
     * Uses the JSON form of MSG_REPORT_ERROR.
     */
    private void showNetworkError() {
        try {
            JSONObject json = new JSONObject();
            json.put("error", appContext.getString(R.string.check_network));
            handler.sendMessage(handler.obtainMessage(MSG_REPORT_ERROR, json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void retryUpload() {
        FuncLog.debug(TAG, "retryUploadTransaction count= " + retryCount);
        // Resends the same resultJson: with retryCount at 0, 1 and 2 it resends and counts up, so
        // a fourth timeout, with the count at 3, shows the error with code 400.
        if (retryCount < 3) {
            if (Assistant.checkNetwork(appContext)) {
                retryCount++;
                handler.sendMessage(handler.obtainMessage(MSG_UPLOAD_START, resultJson));
            } else {
                showNetworkError();
            }
        } else {
            showHttpError(HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }

    /**
     * Both button changes go through the handler, so they take effect in queue order among the
     * other messages.
     */
    private void sendEnableEndButton() {
        handler.sendMessage(handler.obtainMessage(MSG_ENABLE_END_BUTTON));
    }

    private void enableEndButton() {
        endButton.setEnabled(true);
    }

    private void sendDisableEndButton() {
        handler.sendMessage(handler.obtainMessage(MSG_DISABLE_END_BUTTON));
    }

    private void disableEndButton() {
        endButton.setEnabled(false);
    }

    /**
     * Each row with a result adds a SUCCESS or FAIL entry keyed by its enum name, and one failure
     * makes RESULT "FAIL"; for A passed and B failed this gives
     * {"RESULT":"FAIL","RESULT_VALUE":{"A":"SUCCESS","B":"FAIL"}}. With no results both keys are
     * left out.
     */
    private void buildResultJson() throws JSONException {
        JSONObject value = new JSONObject();
        resultJson = new JSONObject();
        boolean isSuccess = true;
        for (ParcelableTestCase item : items) {
            String result = null;
            switch (item.result) {
                case RESULT_SUCCESS:
                    result = "SUCCESS";
                    break;
                case RESULT_FAIL:
                    isSuccess = false;
                    result = "FAIL";
                    break;
                default:
                    break;
            }
            if (result != null) {
                value.put(item.testCase.getEnum().name(), result);
            }
        }
        if (value.length() > 0) {
            resultJson.put("RESULT", isSuccess ? "SUCCESS" : "FAIL");
            resultJson.put("RESULT_VALUE", value);
        }
    }

    private void showProgressDialog() {
        // Kept in a field so dismissProgress can close it when the reply or an error arrives.
        progressDialog = ProgressDialog.show(appContext, appContext.getString(R.string.reporting),
                appContext.getString(R.string.please_wait));
    }

    private void openSyncSettings() {
        startActivityForResult(new Intent(Settings.ACTION_SYNC_SETTINGS), REQUEST_SYNC_SETTINGS);
    }

    private void dismissProgress() {
        // Guards against no dialog having been shown yet.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void resetUploadState() {
        // Clears every stored preference, including the URL, UUID and account-check flag that
        // uploads and the end button read.
        AppPreferences.removeAll(appContext);
    }
}
