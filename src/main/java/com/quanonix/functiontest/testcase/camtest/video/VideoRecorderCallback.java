/*
 * Hooks a recorder task calls before and after preparing, and on cancel.
 */
package com.quanonix.functiontest.testcase.camtest.video;

public interface VideoRecorderCallback {
    void onPreExecute();
    void onPostExecute(Boolean result);
    void cancel();
}
