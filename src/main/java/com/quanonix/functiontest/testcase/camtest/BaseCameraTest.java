/*
 * Base for camera test cases that share one camera screen. When the test starts, it binds each
 * widget of the camera layout into protected fields and obtains a camera back end. It then lets
 * the subclass show its UI and open the camera, in that order, so subclasses can rely on the
 * fields being set before either hook runs.
 */
package com.quanonix.functiontest.testcase.camtest;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;

public abstract class BaseCameraTest extends BaseTestCase {
    private static final String TAG = BaseCameraTest.class.getSimpleName();

    /**
     * Not assigned here; subclasses manage the camera instance.
     */
    protected Camera camera;
    protected RelativeLayout mCameraLayout = null;
    protected AutoFitSurfaceView mSurfaceV = null;
    protected AutoFitSurfaceView videoView = null;
    protected TextView instructionView = null;
    protected RelativeLayout twoButtonLayout = null;
    protected RelativeLayout threeButtonLayout = null;
    protected Button takePicButton = null;
    protected ImageView imageView = null;
    protected LinearLayout actionLayout = null;
    protected RelativeLayout actionLayoutLine1 = null;
    protected TextView tvAction = null;
    protected View recordingPoint;
    protected TextView tvCountdown;
    protected ZoomControls btnZoom;
    protected ImageButton btnFlash;
    protected FocusSquareView viewFocusSquare;
    protected Button btnRetry;
    protected LinearLayout layoutWBBtn;
    protected ProgressBar progressBar;

    /**
     * Set in initInstance from CameraHandler, so it is null until the test starts.
     */
    protected BaseCameraHandler mHandler = null;
    /**
     * Starts at -1; nothing in this class changes it.
     */
    protected int mConfirmID = -1;

    public BaseCameraTest(Context context) {
        super(context);
    }

    /**
     * Looks up the widgets of the layout returned by getTestingLayout; a cast fails with
     * ClassCastException if an id is bound to a different widget type.
     */
    private void initInstance(){
        mCameraLayout = (RelativeLayout) findViewById(R.id.layout_camera_preview);
        mSurfaceV = (AutoFitSurfaceView) findViewById(R.id.cam_preview);
        videoView = (AutoFitSurfaceView) findViewById(R.id.cam_video);
        instructionView = (TextView) findViewById(R.id.tv_instruction);
        imageView = (ImageView) findViewById(R.id.cam_pic);
        twoButtonLayout = (RelativeLayout) findViewById(R.id.layout_2btn);
        threeButtonLayout = (RelativeLayout) findViewById(R.id.layout_3btn);
        takePicButton = (Button) findViewById(R.id.btn_take_pic);
        actionLayout = (LinearLayout) findViewById(R.id.lo_action);
        actionLayoutLine1 = (RelativeLayout) findViewById(R.id.lo_action_line1);
        tvAction = (TextView) findViewById(R.id.tv_action);
        recordingPoint = findViewById(R.id.view_recording);
        tvCountdown = (TextView) findViewById(R.id.tv_countdown);
        btnZoom = (ZoomControls) findViewById(R.id.id_zoom_ctl);
        btnFlash = (ImageButton) findViewById(R.id.btn_flash);
        viewFocusSquare = (FocusSquareView) findViewById(R.id.focusView);
        btnRetry = (Button) findViewById(R.id.btn_retry);
        layoutWBBtn = (LinearLayout) findViewById(R.id.layout_wb_btn);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        // mActivity serves as the Context for the back end; the zoom control starts hidden, and a
        // subclass must show it to use it.
        mHandler = new CameraHandler(mActivity).getHandler();
        btnZoom.setVisibility(View.GONE);
    }

    @Override
    public final int getTestingLayout() {
        return R.layout.layout_camtest;
    }

    protected abstract void initCamera();
    protected abstract void showCameraUI();

    @Override
    protected void onTestStart() {
        FuncLog.debug(TAG, "onTestStart");
        // initInstance must run first, because both hooks use the fields and mHandler that it
        // sets.
        initInstance();
        showCameraUI();
        initCamera();
    }
}
