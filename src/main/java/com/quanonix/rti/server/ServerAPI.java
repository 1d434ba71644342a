/*
 * Posts one test-result report to a server as JSON on a background thread and hands the HTTP
 * status and body to a callback. The public reportTransaction resets the retry counter and calls
 * the private overload. That overload builds the payload from the caller's JSON plus device
 * details, sends it and reads the reply. An EOFException starts a new attempt through the same
 * path, up to three times; timeouts and other errors go straight to the callback with 408 or 400.
 * The callback runs on the worker thread, not on the caller's thread.
 */
package com.quanonix.rti.server;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

public class ServerAPI {
    private final String TAG = this.getClass().getSimpleName();

    private final int RETRY_MAX_COUNT = 3;

    /**
     * Counts EOF retries for the current report; only the public entry point resets it to zero.
     */
    private int retryCount;

    /**
     * Replaced on each attempt with the new connection.
     */
    private HttpURLConnection connection;

    public void reportTransaction(final Context ctx, final JSONObject obj, final ServerAPICallback.ServerResult callback) {
        retryCount = 0;
        reportTransaction("api/functionaltest_finish/", ctx, obj, callback);
    }

    private void reportTransaction(final String path, final Context ctx, final JSONObject obj, final ServerAPICallback.ServerResult callback) {
        Thread td = new Thread(new Runnable() {
            public void run() {
                JSONObject data = new JSONObject();
                try {
                    // obj must hold "url"; the path is appended with no separator, so a base of
                    // "x/" yields "x/api/functionaltest_finish/", and a missing key throws
                    // JSONException, which is reported as 400.
                    String baseUrl = obj.getString("url");
                    String endPoint = baseUrl + path;
                    URL url = new URL(endPoint);

                    connection = (HttpURLConnection) url.openConnection();
                    // Both connect and read time out after 10 seconds; a timeout raises
                    // SocketTimeoutException, which leads to a 408 callback.
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(10000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // Chunk length 0 selects the default chunk size, so the body is streamed
                    // rather than buffered.
                    connection.setChunkedStreamingMode(0);
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    connection.setRequestProperty("Accept", "application/json");

                    data.put("uuid", obj.get("uuid"));
                    data.put("timeCreated", Assistant.getISOTime());
                    data.put("esnNumber", Assistant.getEsnNum(ctx));
                    data.put("sourceMake", Build.MANUFACTURER);
                    data.put("sourceModel", Build.MODEL);
                    data.put("modelnumber", Build.PRODUCT);
                    PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                    data.put("clientVer", pInfo.versionName);
                    data.put("MacAddress", Assistant.getMACAddress(ctx));
                    data.put("errorCode", "1");
                    // result defaults to 0 and becomes 1 when RESULT is "SUCCESS" or 2 when it is
                    // "INIT"; any other or absent RESULT stays 0.
                    data.put("result", 0);
                    if (obj.has("RESULT") && obj.getString("RESULT").equals("SUCCESS")) {
                        data.put("result", 1);
                    } else if (obj.has("RESULT") && obj.getString("RESULT").equals("INIT")) {
                        data.put("result", 2);
                    }
                    // RESULT_VALUE must be a JSON object; it is sent in its string form, or as ""
                    // when absent.
                    if(obj.has("RESULT_VALUE"))
                        data.put("result_value", obj.getJSONObject("RESULT_VALUE").toString());
                    else
                        data.put("result_value", "");
                    if(obj.has("evaluate"))
                        data.put("evaluate", obj.get("evaluate"));
                    data.put("color", "");
                    data.put("devicememorysize", Assistant.getTotalInternalMemorySize());
                    TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                    data.put("sourceCarrier", tm.getNetworkOperatorName());
                    data.put("AndroidVersion", Build.VERSION.RELEASE);
                    data.put("iosVersion", "");
                    data.put("serialnumber", Assistant.getSerialNumber());
                    data.put("android_account_exist", Assistant.hasAccount(ctx));

                    Logger.d(TAG, "reportTransaction data= " + data.toString());
                    connection.setRequestProperty("Content-Length", Integer.toString(data.toString().getBytes("UTF-8").length));

                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(data.toString());
                    writer.flush();
                    os.close();

                    int HttpResult = connection.getResponseCode();
                    String line = "";
                    // Only a 200 body is read, with a carriage return after each line, so lines
                    // "a" and "b" give "a\rb\r"; any other status leaves the body as "".
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        BufferedReader ins = new BufferedReader(new InputStreamReader(in));
                        StringBuilder sb = new StringBuilder();
                        while ((line = ins.readLine()) != null) {
                            sb.append(line);
                            sb.append('\r');
                        }
                        ins.close();
                        line = sb.toString();
                    } else {
                        Logger.e(TAG, "" + HttpResult);
                    }
                    connection.disconnect();
                    // The callback fires after disconnect with the raw status, even when it is not
                    // 200.
                    callback.onServerResult(HttpResult, line);
                    Logger.d(TAG, "reportTransaction, res= " + HttpResult + ", rtn= " + line);
                } catch (SocketTimeoutException ste) {
                    ste.printStackTrace();
                    callback.onServerResult(HttpURLConnection.HTTP_CLIENT_TIMEOUT, ste.toString());
                } catch (EOFException eof) {
                    eof.printStackTrace();
                    // Each EOF raises the count before comparing, so counts 1 to 3 retry on a new
                    // thread and the fourth EOF reports 400; a report makes at most four attempts.
                    if (++retryCount <= RETRY_MAX_COUNT) {
                        Logger.d(TAG, "Retry, count=" + retryCount);
                        reportTransaction(path, ctx, obj, callback);
                    } else {
                        callback.onServerResult(HttpURLConnection.HTTP_BAD_REQUEST, eof.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onServerResult(HttpURLConnection.HTTP_BAD_REQUEST, e.toString());
                }
            }
        });
        td.start();
    }
}
