/*
 * Root check test case that shows whether the device looks rooted and, three seconds later,
 * compares that with an expected state. onTestStart writes the status text and schedules
 * MSG_END_TEST, which doUpdateUI turns into the result. The expected state is read from a JSON
 * temp file. isDeviceRooted combines three independent probes: build tags, known su file paths and
 * a which lookup. It is called again at the end, so the shown status and the judged state are
 * taken at different moments.
 */
package com.quanonix.functiontest.testcase.swtest;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.widget.TextView;

import com.quanonix.functiontest.filesystem.FileAccess;
import com.quanonix.functiontest.filesystem.FileStore;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.utility.assistant.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class RootedTest extends BaseTestCase {

    private static final String TAG = RootedTest.class.getSimpleName();

    /**
     * JSON key in the temp file; a true value means a rooted device is the expected, passing
     * state.
     */
    private static final String ROOT_DEVICE_IS_PASS = "ROOT_DEVICE_IS_PASS";

    /**
     * Message code for the delayed end-of-test step handled in doUpdateUI.
     */
    private final int MSG_END_TEST = 1;
    private TextView tvRoot;

    public  RootedTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public String getDescription() {
        return getString(R.string.root_test_step1);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.ROOT;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_root;
    }

    @Override
    public int getNameId() {
        return R.string.root_test;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_swtest_root;
    }

    @Override
    public boolean isAutoTestCase() {
        return true;
    }

    @Override
    protected void onTestStart() {
        tvRoot = (TextView) findViewById(R.id.tv_root);
        if (isDeviceRooted()) {
            tvRoot.setText(R.string.root_test_is_root);
        } else {
            tvRoot.setText(R.string.root_test_is_not_root);
        }
        // The result is set 3000 ms later, and the status text stays on screen until then.
        notifyUpdateUI(MSG_END_TEST, 3000);
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        switch (msg.what) {
            case MSG_END_TEST:
                // Passes only when the expected and detected states agree. Example: the file marks
                // root as passing and the device is rooted, so true == true and the test passes.
                // With the file or key missing the expectation is false, so an unrooted device
                // passes and a rooted one fails.
                setTestResult(isRootDevicePass() == isDeviceRooted());
                break;
        }
    }

    /**
     * Reads TEMP_FILE into one string and parses it as JSON. Returns true only when the key exists
     * and Assistant.isTrue accepts its string value. An empty file, a parse error or any other
     * exception leaves the result false.
     */
    private boolean isRootDevicePass() {
        boolean isPass = false;
        FileInputStream fis;
        try {
            fis = FileStore.openFileForRead(mContext, FileAccess.TEMP_FILE);
            String fileDataString = FileUtils.convertStreamToString(fis);
            JSONObject tempData;
            if (fileDataString.length() > 0) {
                tempData = new JSONObject(fileDataString);
                if (tempData.has(ROOT_DEVICE_IS_PASS) && Assistant.isTrue(tempData.getString(ROOT_DEVICE_IS_PASS))) {
                    isPass = true;
                } else {
                    isPass = false;
                }
            }

            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPass;
    }

    //从不同的路径进行判断，判断其是否有Root权限，以下为可疑似Root工具的路径
    private static final String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su" };

    //共有三种方法判断，若其中某一种方法判断结果为rooted，则认为设备已被Root
    private boolean isDeviceRooted() {
        // The short-circuit || stops at the first probe that reports root, so the process in the
        // third probe is started only when the first two find nothing.
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
    }

    /**
     * The test-keys tag marks a build signed with test keys rather than release keys; null tags
     * count as not rooted.
     */
    private static boolean checkRootMethod1() {
        String buildTags = android.os.Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * The existence of any one listed path is enough; the file is not checked for being
     * executable.
     */
    private static boolean checkRootMethod2() {
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs which su and treats any line of output as su being on the path. A missing which binary
     * or any other failure lands in the catch and yields false, and the finally destroys the
     * process on every path.
     */
    private static boolean checkRootMethod3() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                return true;
            }else {
                return false;
            }
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
