/*
 * Drives the first login: the user scans a QR code or types a short link and ID, the text becomes
 * a service URL and a transaction ID, both are saved to preferences, and an INIT transaction is
 * posted to the server. Work is funneled through LoginHandler messages: 1 sends the request, 2
 * stores the returned profile, 3 shows progress, and 5 shows an error dialog and re-enables the
 * start button. A timeout reply retries the upload up to three times, and a successful reply
 * writes the enabled feature keys to the config file, sets the account-check preference and opens
 * MainActivity.
 */
package com.quanonix.rti.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quanonix.functiontest.util.ConnectionUtil;
import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.functiontest.filesystem.FileStore;
import com.quanonix.rti.R;
import com.quanonix.rti.qrcodescanner.QRCodeScannerActivity;
import com.quanonix.rti.app.AppPreferences;
import com.quanonix.rti.app.RTIStatus;
import com.quanonix.rti.server.ServerAPI;
import com.quanonix.rti.server.ServerAPICallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseAppActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();
    private ProgressDialog progressDialog = null;
    /**
     * Retries already made for the current transaction; initTransaction resets it to 0 and each
     * timeout compares it against maxRetries.
     */
    private int retryCount = 0;
    /**
     * With 3, a transaction gets at most four attempts: the first one plus three retries after
     * timeouts. A fourth timeout is reported as an HTTP 400 error.
     */
    private final int maxRetries = 3;
    private ServerAPI requester;
    private LoginHandler handler;
    private Context context;
    private Button startButton;

    /**
     * Static, so it carries no implicit outer reference; the activity is fetched from activityRef
     * on each message and held in the activity field until the next one.
     */
    private final static class LoginHandler extends Handler {
        private WeakReference<Activity> activityRef;
        ServerAPI requester;
        LoginActivity activity;

        LoginHandler(ServerAPI requester, LoginActivity activity) {
            this.requester = requester;
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posts the INIT payload. The callback routes HTTP 200 to response parsing, 408 to
                // the retry path and any other status to the error dialog.
                case 1:
                    JSONObject postInfo = (JSONObject) msg.obj;
                    activity = (LoginActivity) activityRef.get();
                    requester.reportTransaction(activity, postInfo, new ServerAPICallback.ServerResult() {
                        @Override
                        public void onServerResult(int statusCode, String result) {
                            FuncLog.debug(TAG, "status= " + statusCode + ", result= " + result);
                            LoginActivity activity = (LoginActivity) activityRef.get();
                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                activity.handleLoginResponse(result);
                            } else if (statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                                activity.retryInitTransaction();
                            } else {
                                activity.handleHttpError(statusCode);
                            }
                        }
                    });
                    break;
                // Carries the settings object built by handleLoginResponse; a null payload is
                // ignored.
                case 2:
                    activity = (LoginActivity) activityRef.get();
                    if (msg.obj != null) {
                        activity.parseProfile((JSONObject) msg.obj);
                    }
                    break;
                case 3:
                    activity = (LoginActivity) activityRef.get();
                    activity.showProgress();
                    break;
                // Takes two payload forms: a JSONObject with an "error" string, or arg1 as a
                // string resource and arg2 as a number formatted into it. For example,
                // handleHttpError(500) ends in getString(login_fail_http_response, 500).
                case 5:
                    int id = 0;
                    int statusCode = -1;
                    JSONObject error = null;
                    if (msg.obj != null) {
                        error = (JSONObject) msg.obj;
                    } else {
                        id = msg.arg1;
                        statusCode = msg.arg2;
                    }

                    activity = (LoginActivity) activityRef.get();
                    // Re-enabled here because disableStartButton runs when a scan result arrives,
                    // and failures that report an error pass through this message.
                    activity.enableStartButton();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.error);
                    if (error == null) {
                        builder.setMessage(activity.getString(id, statusCode));
                    } else {
                        // If the object has no "error" string, the dialog is shown with only a
                        // title, an icon and the OK button.
                        try {
                            builder.setMessage(error.getString("error"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    builder.setIcon(R.drawable.icono_warning);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    break;
            }
        }
    }

    /**
     * Closes any progress dialog, then posts message 5 so the handler builds the dialog showing
     * login_fail_http_response with this status code.
     */
    private void handleHttpError(int httpCode) {
        dismissProgress();
        handler.sendMessage(handler.obtainMessage(5, R.string.login_fail_http_response, httpCode));
    }

    private void handleQRCode(String qrResult) {
        FuncLog.debug(TAG, "handleQRCode, result= " + qrResult);
        String urlDesc = "download_app";
        String idDesc = "=";
        // The URL is everything before "download_app", and the ID is the text between the first
        // and second "=". For example, "X/download_app?id=abc" gives url "X/" and id "abc". Text
        // without an ID shows the transaction id error.
        String url = qrResult.split(urlDesc)[0];
        String[] ids = qrResult.split(idDesc);
        // With no "=", the split yields one element, so the scan is rejected before any request.
        // The 0 in arg2 is the number formatted into the message.
        if (ids.length < 2) {
            handler.sendMessage(handler.obtainMessage(5, R.string.transaction_id_error, 0));
            return;
        }
        String id = ids[1];
        initTransaction(url, id);
    }

    private void initTransaction(String url, String id) {
        FuncLog.debug(TAG, "initTransaction, id=" + id);
        // Starts a new retry budget. The URL and ID go to preferences because
        // uploadInitTransaction reads them back on every attempt, including retries.
        retryCount = 0;
        handler.sendMessage(handler.obtainMessage(3));
        AppPreferences.set(this.context, AppPreferences.PREF.WEB_SERVICE_URL, url);
        AppPreferences.set(this.context, AppPreferences.PREF.UUID, id);
        uploadInitTransaction();
    }

    private void parseProfile(JSONObject settings) {
        FuncLog.debug(TAG, "parseProfile, settings= " + settings.toString());
        try {
            Iterator<?> keys = settings.keys();
            String config = "";
            // Emptied first so that keys from an earlier profile do not survive into the new list.
            FileStore.truncateFile(this.context, "functiontest_config.txt");
            while (keys.hasNext()) {
                final String key = (String) keys.next();
                // This key holds the boolean put there by handleLoginResponse rather than an
                // object, so getJSONObject on it would throw.
                if (key.equals("android_account_check")) {
                    continue;
                }
                // A non-object value under any other key throws here, which ends in the HTTP 400
                // error dialog.
                JSONObject value = settings.getJSONObject(key);
                if (value.has("value")) {
                    if (value.getString("value").equals("on")) {
                        // Builds a comma-terminated list of enabled keys:
                        // {"wifi":{"value":"on"},"gps":{"value":"off"}} yields "wifi,". Keys whose
                        // object lacks "value" are left out.
                        config += key + ",";
                    }
                }
            }
            FileStore.writeFile(this.context, "functiontest_config.txt", config);
            if (settings.has("android_account_check")) {
                if (settings.getBoolean("android_account_check")) {
                    AppPreferences.set(this.context, AppPreferences.PREF.CHECK_ACCOUNT, true);
                } else {
                    AppPreferences.set(this.context, AppPreferences.PREF.CHECK_ACCOUNT, false);
                }
            } else {
                AppPreferences.set(this.context, AppPreferences.PREF.CHECK_ACCOUNT, false);
            }
            // Any exception above skips this, leaving the login screen open with an error.
            openMainActivity();
        } catch (Exception e) {
            e.printStackTrace();
            handleHttpError(HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }

    private void sendCloseLauncherBroadcast() {
        Intent closeIntent = new Intent();
        closeIntent.setAction("com.quanonix.rti.close.launcher");
        sendBroadcast(closeIntent);
    }

    private void handleLoginResponse(String result) {
        // Dismissed before parsing so the progress dialog is gone on every outcome, including the
        // JSON failure below.
        dismissProgress();
        try {
            JSONObject jsonObject = new JSONObject(result);
            int status = jsonObject.getInt("status");
            if (status == 1) {
                boolean isCheckAccount = false;
                if (jsonObject.has("android_account_check")) {
                    // Only a nested DO_CHECK.value of "on" turns the check on. A missing key
                    // leaves it false, while a present key without DO_CHECK throws and is reported
                    // as HTTP 400.
                    JSONObject accountCheckJson = jsonObject.getJSONObject("android_account_check").getJSONObject("DO_CHECK");
                    if (accountCheckJson.has("value") && accountCheckJson.get("value").equals("on")) {
                        isCheckAccount = true;
                    }
                }
                // An empty object is used when the response has no company_settings, so
                // parseProfile writes an empty config but still opens the main screen.
                JSONObject settings = new JSONObject();
                if (jsonObject.has("company_settings")) {
                    settings = jsonObject.getJSONObject("company_settings");
                }

                settings.put("android_account_check", isCheckAccount);
                dispatchProfile(settings);
            } else if (status == 409) {
                jsonObject.put("error", context.getString(R.string.transaction_id_error));
                handler.sendMessage(handler.obtainMessage(5, jsonObject));
            } else {
                // Writes "error" back with its own value. If the response lacks a string "error",
                // getString throws and the catch shows the HTTP 400 message instead.
                jsonObject.put("error", jsonObject.getString("error"));
                handler.sendMessage(handler.obtainMessage(5, jsonObject));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            handleHttpError(HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }

    private void dispatchProfile(JSONObject settings) {
        handler.sendMessage(handler.obtainMessage(2, settings));
    }

    /**
     * Trace with maxRetries at 3: counts 0, 1 and 2 each increment and resend, so after the third
     * retry the count is 3 and the next timeout goes to handleHttpError.
     */
    private void retryInitTransaction() {
        FuncLog.debug(TAG, "retryInitTransaction count= " + retryCount);
        if (retryCount < maxRetries) {
            retryCount++;
            uploadInitTransaction();
        } else {
            handleHttpError(HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }

    /**
     * Rebuilds the payload from stored preferences each time, so a retry resends exactly what
     * initTransaction saved; missing values default to empty strings.
     */
    private void uploadInitTransaction() {
        String urlString = AppPreferences.get(this.context, AppPreferences.PREF.WEB_SERVICE_URL, "");
        String id = AppPreferences.get(this.context, AppPreferences.PREF.UUID, "");
        FuncLog.debug(TAG, "uploadInitTransaction, id=" + id + ", url= " + urlString);
        JSONObject postInfo = new JSONObject();
        try {
            postInfo.put("url", urlString);
            postInfo.put("uuid", id);
            postInfo.put("RESULT", "INIT");
            // The request itself is made in handleMessage case 1, not in this method.
            handler.sendMessage(handler.obtainMessage(1, postInfo));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showProgress() {
        progressDialog = ProgressDialog.show(this.context, context.getString(R.string.starting),
                context.getString(R.string.please_wait));
    }

    private void dismissProgress() {
        // Null until showProgress has run, which happens only after a scan leads to
        // initTransaction.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void startQRScanner() {
        Intent intent = new Intent(getBaseContext(), QRCodeScannerActivity.class);
        // Request code 0 marks this as the scanner result that onActivityResult handles.
        startActivityForResult(intent, 0);
    }

    private void openMainActivity() {
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        // With CLEAR_TOP, an existing MainActivity in the task is brought forward with the
        // activities above it removed, and this login screen then finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();
    }

    private void disableStartButton() {
        startButton.setEnabled(false);
    }

    private void enableStartButton() {
        startButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            // handle scan result
            if (resultCode == RESULT_OK) {
                // Disabled so that a second scan cannot start while this one is handled; error
                // message 5 turns it back on.
                disableStartButton();
                if (data.hasExtra("SCAN_RESULT")) {
                    handleQRCode(data.getStringExtra("SCAN_RESULT"));
                } else if (data.hasExtra("INPUT_ID")) {
                    // Manual entry: INPUT_URL is a short-link path that is resolved to its full
                    // address before use.
                    String inputUrl = data.getStringExtra("INPUT_URL");
                    final String inputId = data.getStringExtra("INPUT_ID");
                    try {
                        ConnectionUtil.resolveShortUrl("http://goo.gl/" + inputUrl, new ConnectionUtil.UrlCallback() {
                            @Override
                            public void onResolved(String originURL) {
                                // A null address means resolution failed, and it is shown as an
                                // HTTP 400 error.
                                if (originURL == null) {
                                    handleHttpError(HttpURLConnection.HTTP_BAD_REQUEST);
                                    return;
                                }
                                // A trailing slash is added so the stored URL has the same form as
                                // one cut from a QR code, such as "X/".
                                if (!originURL.endsWith("/")) {
                                    originURL = originURL + "/";
                                }
                                initTransaction(originURL, inputId);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        handleHttpError(HttpURLConnection.HTTP_BAD_REQUEST);
                    }
                }
            } else {
                // Leaving the scanner without a result closes the login screen as well.
                LoginActivity.this.finish();
            }
        } else if (requestCode == 1) {
            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        FuncLog.debug(TAG, "onCreate");
        // Marks the app as being in the login stage before the screen is built.
        RTIStatus.setStatus(context, RTIStatus.eStatus.LOGIN);

        // Broadcasts the close-launcher action so that any receiver listening for it can close
        // before this screen appears.
        sendCloseLauncherBroadcast();
        setContentView(R.layout.activity_login);
        ((TextView) findViewById(R.id.tv_action)).setText(context.getString(R.string.scan_action, context.getString(R.string.app_name)));
        startButton = (Button) findViewById(R.id.btn_start);
        startButton.setOnClickListener(scanClickListener);
        enableStartButton();

        requester = new ServerAPI();
        // Created last, with the looper of the thread running onCreate, so the dialog work done by
        // its messages runs on the UI thread.
        handler = new LoginHandler(requester, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any open progress dialog so that it does not outlive this activity's window.
        dismissProgress();
    }

    private View.OnClickListener scanClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Without a network the scanner is not opened. The check_network text is shown through
            // message 5, which also re-enables the button.
            if (Assistant.checkNetwork(context)) {
                startQRScanner();
            } else {
                try {
                    JSONObject error = new JSONObject();
                    error.put("error", context.getString(R.string.check_network));
                    handler.sendMessage(handler.obtainMessage(5, error));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
