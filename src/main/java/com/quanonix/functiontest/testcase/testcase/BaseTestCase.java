/*
 * Provides the abstract base for one function test that a TestActivity hosts and drives. The
 * activity calls init, which builds the message handler and runs onCreate, then onStartClicked,
 * which runs onPrepare and, once it approves, onPrepareReady, which shows the testing layout and
 * calls onTestStart. A subclass reports through setTestResult or setTestNotSupport: each stores
 * the result code, stops the test and calls back finishTest on the activity. Delayed UI updates
 * and the seconds-based timeout go through one private Handler, which routes them to doUpdateUI
 * and onTestTimeout. Parcelling carries only the class name, and unparcelling rebuilds a fresh
 * instance by reflection with the last Context any constructor received.
 */
package com.quanonix.functiontest.testcase.testcase;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanonix.functiontest.util.FileUtils;
import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.functiontest.testcase.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseTestCase implements Parcelable {
    /**
     * These values match Activity.RESULT_CANCELED (0) and Activity.RESULT_OK (-1), while the
     * failure and not-supported codes use 2 and 3 so they stay distinct.
     */
    public static final int RESULT_CANCELED = 0;
    public static final int RESULT_OK = -1;
    public static final int RESULT_FAIL = 2;
    public static final int RESULT_NOT_SUPPORT = 3;
    public static final String HASH_KEY_TEST_CASE = "TEST_CASE";
    public static final String HASH_KEY_RESULT = "RESULT";
    public static final String HASH_KEY_RESULT_DETAIL = "RESULT_DETAIL";

    /**
     * Both handler codes sit below UI_WHAT_BASE, so they never clash with a wrapped UI message
     * whose inner what is zero or more; an inner what of 5 goes out as 0x10005.
     */
    private static final int MSG_UPDATE_UI = 0;
    private static final int MSG_TIMEOUT = 1;
    /**
     * A UI message carrying a Message goes out as UI_WHAT_BASE plus that Message's what, so
     * removeMessage can drop it by that what.
     */
    private static final int UI_WHAT_BASE = 0x10000;

    /**
     * Each subclass logs under its own simple class name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Every constructor overwrites this shared Context, and CREATOR uses whichever one was set
     * last.
     */
    private static Context mStaticContext;

    protected Context mContext;
    protected TestActivity mActivity;

    private String detailResult = null;
    /**
     * Filled only by setParameters; while it is null, getParameter returns null for every key.
     */
    private HashMap<String, Object> mParameters = null;
    /**
     * When non-null, onDestroy deletes the file at this path.
     */
    private String mPath = null;
    /**
     * Starts as canceled, so a test destroyed before it reports keeps RESULT_CANCELED.
     */
    private int mTestResult = RESULT_CANCELED;
    protected TEST_STATE mTestState = TEST_STATE.INIT;

    /**
     * Looked up by onPrepareReady from the testing layout; it stays null for dynamic-UI tests, and
     * then both setConfirmLayout variants do nothing.
     */
    private LinearLayout mLoConfirm = null;
    protected boolean bProfileTest = false;
    protected boolean bMultipleTest = false;
    /**
     * Optional per-test settings that getWaitingTime and getCustomTimeout read.
     */
    protected JSONObject extraJSON = null;
    protected JSONArray extraResult = null;

    /**
     * Created in init, so every method that posts or removes messages needs init to have run
     * first.
     */
    private TestCaseHandler mHandler = null;

    /**
     * CREATOR instantiates subclasses reflectively through a constructor taking exactly one
     * Context, so every subclass needs one.
     */
    public BaseTestCase(Context context) {
        this.mContext = context;
        mStaticContext = context;
    }

    public static final Creator<BaseTestCase> CREATOR = new Creator() {
        public BaseTestCase readTestCase(Parcel parcel) {
            BaseTestCase btc = null;
            try {
                String name = parcel.readString();
                Class cls = Class.forName(name);
                // Any failure, such as an unknown class name or a missing (Context) constructor,
                // is printed and yields null.
                btc = (BaseTestCase) cls.getDeclaredConstructor(Context.class).newInstance(mStaticContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return btc;
        }

        public BaseTestCase[] newTestCaseArray(int size) {
            return new BaseTestCase[size];
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return this.readTestCase(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return this.newTestCaseArray(size);
        }
    };

    public final void init(TestActivity activity, boolean bProfileTest, boolean bMultipleTest) {
        FuncLog.debug(TAG, "init");
        // The handler is built before onCreate so a subclass may post messages from onCreate. The
        // Handler is created without an explicit Looper, so this must run on a thread that has
        // one.
        mHandler = new TestCaseHandler(this);
        mActivity = activity;
        this.bProfileTest = bProfileTest;
        this.bMultipleTest = bMultipleTest;
        this.onCreate();
    }

    public final void init(TestActivity activity, boolean bProfileTest, boolean bMultipleTest, JSONObject extraJson) {
        // Stored before delegating so that onCreate already sees the extra settings.
        this.extraJSON = extraJson;
        this.init(activity, bProfileTest, bMultipleTest);
    }

    /**
     * Defaults to defaultTime. A waitingTime entry in extraJSON overrides it, and a parse error
     * keeps the default.
     */
    protected int getWaitingTime(int defaultTime) {
        // With a default of 5, {"waitingTime":10} gives 10, and {"waitingTime":"abc"} makes getInt
        // throw, which is logged, so 5 is kept.
        int time = defaultTime;
        if (extraJSON != null && extraJSON.has("waitingTime")) {
            try {
                time = extraJSON.getInt("waitingTime");
            } catch (final JSONException e) {
                FuncLog.error(TAG, "setupWaitingTime error " + e);
            }
        }
        FuncLog.debug(TAG, "setupWaitingTime= " + time);
        return time;
    }

    /**
     * The timeout in seconds from the profile's "timeout" entry; -1 when it is absent or unreadable.
     */
    protected int getCustomTimeout() {
        // optInt also converts numeric strings, so {"timeout":"30"} gives 30.
        return extraJSON != null ? extraJSON.optInt("timeout", -1) : -1;
    }

    protected void onCreate() {
    }

    protected void onPause() {
    }

    protected void onResume() {
    }

    protected void onDestroy() {
        // Stops a test that is still running so the pending timeout is cancelled before teardown,
        // and only then marks the state DESTROYED.
        if (mTestState != TEST_STATE.STOPPED) {
            onTestStop();
        }
        if (mLoConfirm != null) {
            mLoConfirm.setVisibility(View.GONE);
        }
        if (mPath != null) {
            FileUtils.deleteFile(mPath);
        }

        this.setTestState(TEST_STATE.DESTROYED);
    }

    public int getTestResult() {
        return mTestResult;
    }

    public String getTestResultDetail() {
        return detailResult;
    }

    protected final Message prepareMessage(int what) {
        return mHandler.obtainMessage(what);
    }

    /**
     * Wraps a Message carrying msgWhat inside a UI message; doUpdateUI receives the
     * inner message.
     */
    protected final void notifyUpdateUI(int msgWhat) {
        // notifyUpdateUI(3) sends an outer message with what 0x10003 whose obj is the inner
        // message with what 3.
        Message msg = this.prepareMessage(msgWhat);
        mHandler.sendMessage(wrapUI(msg));
    }

    protected final void notifyUpdateUI(int msgWhat, long delayTime) {
        Message msg = this.prepareMessage(msgWhat);
        mHandler.sendMessageDelayed(wrapUI(msg), delayTime);
    }

    protected final void notifyUpdateUI(Message object) {
        mHandler.sendMessage(wrapUI(object));
    }

    protected final void notifyUpdateUI(Message object, long delayTime) {
        mHandler.sendMessageDelayed(wrapUI(object), delayTime);
    }

    protected final void removeMessage(int msgWhat) {
        FuncLog.debug(TAG, "removeMessage");
        // Drops only pending wrapped UI messages with that inner what; a pending timeout is
        // untouched.
        mHandler.removeMessages(UI_WHAT_BASE + msgWhat);
    }

    private Message wrapUI(Object object) {
        // A Message is keyed by UI_WHAT_BASE plus its own what; any other object goes under
        // MSG_UPDATE_UI.
        int what = object instanceof Message ? UI_WHAT_BASE + ((Message) object).what : MSG_UPDATE_UI;
        return mHandler.obtainMessage(what, object);
    }

    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Returns null both when no map is set and when the key is absent.
     */
    protected final Object getParameter(String key) {
        if (mParameters != null) {
            if (mParameters.containsKey(key))
                return mParameters.get(key);
        }
        return null;
    }

    protected final View findViewById(int id) {
        return mActivity.findViewById(id);
    }

    protected final TEST_STATE getTestState() {
        return mTestState;
    }

    private void setTestState(TEST_STATE state) {
        FuncLog.debug(TAG, "test state = " + state.toString());
        mTestState = state;
    }

    /**
     * Called by the activity; when onPrepare returns false, the state stays STARTING until the
     * subclass calls onPrepareReady itself.
     */
    final void onStartClicked() {
        this.setTestState(TEST_STATE.STARTING);
        if (this.onPrepare()) {
            this.onPrepareReady();
        }
    }

    protected boolean onPrepare() {
        return true;
    }

    protected void doUpdateUI(Message msg) {
    }

    /**
     * Unless the UI is dynamic, the activity content is replaced with the testing layout, which
     * must contain lo_confirm, and the confirm bar starts hidden before onTestStart runs.
     */
    protected final void onPrepareReady() {
        this.setTestState(TEST_STATE.TESTING);
        if (!isDynamicUI()) {
            mActivity.setContentView(getTestingLayout());
            mLoConfirm = (LinearLayout) findViewById(R.id.lo_confirm);
            mLoConfirm.setVisibility(View.GONE);
        }
        onTestStart();
    }

    protected abstract void onTestStart();

    protected void onTestStop() {
        // The state check makes repeated calls harmless, and an override must call this to keep
        // the timeout cancelled.
        if (getTestState() != TEST_STATE.STOPPED) {
            this.setTestState(TEST_STATE.STOPPED);
            this.cancelTimeout();
        }
    }

    protected void onTestTimeout() {
        // The state is set to STOPPED before onTestStop runs, so the base body of onTestStop skips
        // its work; only an overriding onTestStop does anything here.
        if (getTestState() != TEST_STATE.STOPPED) {
            this.setTestState(TEST_STATE.STOPPED);
            this.onTestStop();
        }
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Only the class name is written, so the rebuilt object keeps no results and starts in INIT.
     */
    public final void writeToParcel(Parcel dest, int flags) {
        try {
            String name = this.getClass().getName();
            dest.writeString(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract String getDescription();

    public abstract TestCaseManager.TEST_CASE getEnum();

    public abstract int getNameId();

    public abstract int getIcon();

    public abstract boolean checkSupported();

    public abstract int getTestingLayout();

    public boolean isAutoTestCase() {
        return false;
    }

    public boolean isDynamicUI() {
        return false;
    }

    final void setParameters(HashMap<String, Object> hashmap) {
        mParameters = hashmap;
    }


    protected final void setTestNotSupport() {
        // The result is stored before the stop and the finishTest(true) call, so the activity
        // reads RESULT_NOT_SUPPORT.
        mTestResult = RESULT_NOT_SUPPORT;
        if (getTestState() != TEST_STATE.STOPPED) {
            this.onTestStop();
        }
        mActivity.finishTest(true);
    }

    protected final void setTestResult(boolean pass) {
        // Reports a full result, passing onlyResult false to finishTest.
        setTestResult(pass, false);
    }

    protected final void setTestResult(boolean pass, String value) {
        detailResult = value;
        setTestResult(pass);
    }

    protected final void setTestResult(boolean pass, JSONArray jsonArray) {
        this.extraResult = jsonArray;
        // The array is handed to the activity before finishTest, so it is already stored when the
        // test finishes.
        mActivity.setCustomQuestionResult(jsonArray);
        setTestResult(pass);
    }

    public void setTestResult(boolean pass, boolean onlyResult) {
        FuncLog.debug(TAG, "setTestResult, result= " + pass);
        // The result is set first, then the test stops, which cancels any timeout, and only then
        // is the activity told to finish.
        mTestResult = (pass) ? RESULT_OK : RESULT_FAIL;
        if (getTestState() != TEST_STATE.STOPPED) {
            this.onTestStop();
        }
        mActivity.finishTest(onlyResult);
    }

    protected final void setTimeout(long timeout) {
        cancelTimeout();
        // Any earlier timeout is replaced; the argument is in seconds, so 30 fires after 30000 ms.
        Message msg = this.prepareMessage(MSG_TIMEOUT);
        mHandler.sendMessageDelayed(msg, timeout * 1000);
    }

    protected final void cancelTimeout() {
        if (mHandler.hasMessages(MSG_TIMEOUT)) {
            mHandler.removeMessages(MSG_TIMEOUT);
        }
    }

    protected void setConfirmLayout(String desc, final View.OnClickListener yesListener, final View.OnClickListener noListener) {
        setConfirmLayout(desc, Color.WHITE, yesListener, noListener);
    }

    protected void setConfirmLayout(String desc, final View.OnClickListener yesListener, final View.OnClickListener noListener, final View.OnClickListener middleListener) {
        setConfirmLayout(desc, Color.WHITE, yesListener, noListener, middleListener);
    }

    /**
     * The two-button bar uses the tv_confirm and btn_confirm ids; each call replaces both
     * listeners, and a tap hides the bar before the caller's listener runs.
     */
    protected void setConfirmLayout(String desc, int desColor, final View.OnClickListener yesListener, final View.OnClickListener noListener) {
        if (mLoConfirm != null) {
            // show layout
            if (mLoConfirm.getVisibility() == View.GONE) {
                mLoConfirm.setVisibility(View.VISIBLE);
            }

            // set description
            if (desc != null) {
                TextView descView = (TextView) findViewById(R.id.tv_confirm_txt);
                descView.setText(desc);
                descView.setTextColor(desColor);
            }

            // yes button
            findViewById(R.id.btn_confirm_yes).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mLoConfirm.setVisibility(View.GONE);
                    yesListener.onClick(v);
                }
            });

            // no button
            findViewById(R.id.btn_confirm_no).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mLoConfirm.setVisibility(View.GONE);
                    noListener.onClick(v);
                }
            });
        }
    }

    /**
     * The three-button bar uses the confirm3 ids and is made visible unconditionally, with each
     * button hiding it before calling its listener.
     */
    protected void setConfirmLayout(String desc, int desColor, final View.OnClickListener yesListener, final View.OnClickListener noListener, final View.OnClickListener middleListener) {
        if (mLoConfirm != null) {
            // show layout
            mLoConfirm.setVisibility(View.VISIBLE);

            // set description
            if (desc != null) {
                TextView descView = (TextView) findViewById(R.id.tv_confirm3_txt);
                descView.setText(desc);
                descView.setTextColor(desColor);
            }

            // yes button
            findViewById(R.id.btn_confirm3_yes).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mLoConfirm.setVisibility(View.GONE);
                    yesListener.onClick(v);
                }
            });

            // no button
            findViewById(R.id.btn_confirm3_no).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mLoConfirm.setVisibility(View.GONE);
                    noListener.onClick(v);
                }
            });

            // middle button
            findViewById(R.id.btn_confirm3_middle).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mLoConfirm.setVisibility(View.GONE);
                    middleListener.onClick(v);
                }
            });
        }
    }

    protected final String getString(int resId, Object... formatArgs) {
        // With no arguments the plain getString is used, so the resource text comes back as
        // written, with no formatting applied.
        if (formatArgs.length > 0)
            return mContext.getString(resId, formatArgs);
        else
            return mContext.getString(resId);
    }

    /**
     * Holds the test only weakly, so pending messages do not keep it alive, and a message that
     * arrives after the test is collected is dropped.
     */
    private static final class TestCaseHandler extends Handler {

        WeakReference<BaseTestCase> testCaseRef = null;

        TestCaseHandler(BaseTestCase testCase) {
            testCaseRef = new WeakReference<BaseTestCase>(testCase);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseTestCase testCase = testCaseRef.get();
            switch (msg.what) {
                case MSG_UPDATE_UI:
                    if (testCase != null)
                        testCase.doUpdateUI((Message) msg.obj);
                    break;
                case MSG_TIMEOUT:
                    if (testCase != null)
                        testCase.onTestTimeout();
                    break;
                default:
                    // Wrapped UI messages land here because their what is UI_WHAT_BASE or higher,
                    // and the inner message is handed to doUpdateUI.
                    if (testCase != null && msg.what >= UI_WHAT_BASE)
                        testCase.doUpdateUI((Message) msg.obj);
                    break;
            }
        }
    }

    public enum TEST_STATE {
        /**
         * The states follow the order INIT, STARTING (onStartClicked), TESTING (onPrepareReady),
         * STOPPED (stop, result or timeout), DESTROYED (onDestroy).
         */
        INIT, STARTING, TESTING, STOPPED, DESTROYED;
    }
}
