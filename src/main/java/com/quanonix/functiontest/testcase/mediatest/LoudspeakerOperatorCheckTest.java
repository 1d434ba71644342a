/*
 * Asks the user one yes/no question about the loudspeaker and reports the answer as the test
 * result. onTestStart only installs the confirm layout. The shared listener sets the result when
 * either button is pressed, so nothing else runs between start and the answer.
 */
package com.quanonix.functiontest.testcase.mediatest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

public class LoudspeakerOperatorCheckTest extends BaseTestCase {
    private static final String TAG = "LoudspeakerOperatorCheckTest";

    public LoudspeakerOperatorCheckTest(Context context) {
        super(context);
    }

    /**
     * Devices below Lollipop always count as supported; from Lollipop on, the audio-output system
     * feature is required.
     */
    @Override
    public boolean checkSupported() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                || mContext.getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_AUDIO_OUTPUT);
    }

    @Override
    public int getNameId() {
        return R.string.loudspeaker;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_speaker;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.AUDIO_OPERATOR_CHECK;
    }

    @Override
    public String getDescription() {
        return getString(R.string.loudspeaker_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_mediatest_loudspeaker;
    }

    @Override
    protected void onTestStart() {
        Logger.d(TAG, "onTestStart");

        setConfirmLayout();
    }

    private void setConfirmLayout() {
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View view) {
                // A press of the yes button records a failed result, and a press of any other view
                // wired to this listener records a pass.
                if (view.getId() == R.id.btn_confirm_yes) {
                    setTestResult(false);
                } else {
                    setTestResult(true);
                }
            }
        };

        setConfirmLayout(
                mContext.getString(R.string.loudspeaker_operator_confirm), listener, listener);
    }
}
