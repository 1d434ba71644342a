/*
 * Runs a queue of interactive camera checks (zoom, touch focus, flash) and asks the user to
 * confirm each result. initCamera gets a camera through mHandler. On the first surface creation it
 * marks each queued item supported or not from the camera parameters, then testNextItem starts the
 * first item. showPreviewView wires the item's controls, or a Skip button if the item is
 * unsupported; the shutter leads through imgCB and ImageDecodeTask to a downscaled, rotated still
 * with yes, no and retake buttons. Each answer is stored in results and clears bPass on failure,
 * and an empty queue ends the test with the combined result. cameraParameters is one shared
 * working copy that zoom, flash and focus edit and push back to the camera.
 */
package com.quanonix.functiontest.testcase.camtest.adv;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.camtest.BaseCameraTest;
import com.quanonix.functiontest.testcase.camtest.FocusSquareView;
import com.quanonix.functiontest.testcase.camtest.initCameraCallback;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCameraAdvTest extends BaseCameraTest {

	private static final String 			TAG = BaseCameraAdvTest.class.getSimpleName();

	/**
	 * Starts true and is only ever cleared, so a single FAIL answer fails the whole run.
	 */
	private boolean 						bPass = true;
	/**
	 * Only while this is INIT does the surface callback check support and start the queue, so a
	 * surface recreated mid-run does not restart the items; showCameraUI sets it back to INIT.
	 */
	private TestStatus						testStatus = TestStatus.INIT;
	/**
	 * Fetched when the surface is created; zoom, flash and touch focus modify it, then apply it
	 * with camera.setParameters.
	 */
	private Camera.Parameters 				cameraParameters;
	private eAdvCamItems 					currentItem;
	/**
	 * Filled by the subclass's onCreate and consumed by pollFirst in testNextItem, so finished
	 * items are no longer in it.
	 */
	LinkedList<eAdvCamItems>				items;
	/**
	 * Created in onTestStart, so that must run before any answer is recorded; maps each answered
	 * item name to SUCCESS or FAIL.
	 */
	private JSONObject 						results;
	private ProgressDialog					progressDialog;
	/**
	 * Set by takePicture and cleared by showPreviewView; while true, surface taps do not start
	 * autofocus.
	 */
	private boolean 						takePic = false;

	/**
	 * Both stay null until the first click on each confirm button supplies the view; after that
	 * they are disabled on each answer and re-enabled when the confirm bar is shown.
	 */
	private Button 							btnYes;
	private Button 							btnNo;

	/**
	 * Picks a power-of-two sample size that keeps the decoded picture near 1024x768. Example:
	 * 4000x3000 gives halves 2000x1500; 1500/1 > 768 and 2000/1 > 1024, so the size doubles to 2;
	 * 1500/2 = 750 is not above 768, so 2 is returned and the image decodes at 2000x1500. Images
	 * within 1024x768 keep 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > 768 || width > 1024) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// half height and half width above the 1024x768 limit.
			while ((halfHeight / inSampleSize) > 768
					&& (halfWidth / inSampleSize) > 1024) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Must run after cameraParameters is set. The support flag lives on the enum constant, so it
	 * is shared by every instance that uses that item.
	 */
	private void checkTestItemSupportability() {
		FuncLog.debug(TAG, "checkTestItemSupportability");
		for (eAdvCamItems item : items) {
			if (item == eAdvCamItems.BACK_CAMERA_FLASH_TEST) {
				item.setSupport(supportFlash());
			} else if ((item == eAdvCamItems.BACK_CAMERA_TOUCH_TEST) ||
					(item == eAdvCamItems.FRONT_CAMERA_TOUCH_TEST)) {
				item.setSupport(supportFocus());
			} else if ((item == eAdvCamItems.BACK_CAMERA_ZOOM_TEST) ||
					(item == eAdvCamItems.FRONT_CAMERA_ZOOM_TEST)) {
				item.setSupport(supportZoom());
			}
		}
	}

	/**
	 * The preview is stopped and the view blanked before the background decode starts; the display
	 * orientation is passed as the task's single parameter.
	 */
	private void decodeImage(byte[] pictureBytes) {
		FuncLog.debug(TAG, "decodeImage");
		camera.stopPreview();
		imageView.setImageResource(android.R.color.transparent);
		new ImageDecodeTask(pictureBytes, imageView).execute(getCameraDisplayOrientation());
	}

	/**
	 * Removes the focus square's callback and the surface touch listener so taps no longer trigger
	 * autofocus; zoom and flash items call this.
	 */
	private void disableTouchFocus() {
		FuncLog.debug(TAG, "disableTouchFocus");
		viewFocusSquare.setVisibility(View.GONE);
		viewFocusSquare.initCB(null);
		mSurfaceV.setOnTouchListener(null);
	}

	private void endTest() {
		setTestResult(bPass, results.toString());
	}

	/**
	 * Combines the sensor mounting angle with the display rotation. Back camera with sensor 90 and
	 * ROTATION_90 gives (90 - 90 + 360) % 360 = 0. Front camera with sensor 270 and ROTATION_0
	 * gives 270, then (360 - 270) % 360 = 90 to undo the mirror.
	 */
	private int getCameraDisplayOrientation() {
		int result;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Stays 0 if the display reports a rotation outside the four cases.
		int rotation = 0;
		int id = getCameraId();

		Camera.getCameraInfo(id, info);

		switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0:
				rotation = 0;
				break;
			case Surface.ROTATION_90:
				rotation = 90;
				break;
			case Surface.ROTATION_180:
				rotation = 180;
				break;
			case Surface.ROTATION_270:
				rotation = 270;
				break;
		}

		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			FuncLog.debug(TAG, "getDisplayOrientation= FRONT");
			result = (info.orientation + rotation) % 360;
			result = (360 - result) % 360;  // compensate the mirror
		} else {  // back-facing
			FuncLog.debug(TAG, "getDisplayOrientation= BACK");
			result = (info.orientation - rotation + 360) % 360;
		}

		FuncLog.debug(TAG, "getDisplayOrientation= " + result);

		return result;
	}

	/**
	 * Only the front ADV case picks the front facing constant. With one camera this
	 * returns 0 whatever the case; with none it returns -1.
	 */
	private int getCameraId() {
		int id;
		TestCaseManager.TEST_CASE test_case = getEnum();

		if (test_case == TestCaseManager.TEST_CASE.FRONT_CAMERA_ADV_TEST) {
			id = Camera.CameraInfo.CAMERA_FACING_FRONT;
		} else {
			id = Camera.CameraInfo.CAMERA_FACING_BACK;
		}

		if (Camera.getNumberOfCameras() > 1) {
			return id;
		} else {
			return Camera.getNumberOfCameras() - 1;
		}
	}

	/**
	 * Also writes its choice: it sorts picture sizes by descending area, takes the first one that
	 * is also a preview size (Camera.Size equality compares width and height), and sets both
	 * preview and picture size to it. If none match it returns null and params keep their sizes.
	 */
	private Camera.Size getPreviewSize(Camera.Parameters params) {
		Camera.Size previewSize = null;

		List<Camera.Size> sizes = params.getSupportedPictureSizes();
		List<Camera.Size> psize = params.getSupportedPreviewSizes();
		sortList(sizes);

		for (Camera.Size s : sizes) {
			if (psize.contains(s)) {
				previewSize = s;
				FuncLog.debug(TAG, "Choose size, w= " + previewSize.width + ", h= " + previewSize.height);
				params.setPreviewSize(previewSize.width, previewSize.height);
				params.setPictureSize(previewSize.width, previewSize.height);
				break;
			}
		}

		return previewSize;
	}

	/**
	 * For front-camera items, 0 becomes 180, 90 becomes 270, 270 becomes 90 and anything else, 180
	 * included, becomes 0; other items keep the value as is.
	 */
	private int getRotation(int rotate) {
		int rotation = rotate;

		// front camera items use a remapped rotation
		if (currentItem == eAdvCamItems.FRONT_CAMERA_TOUCH_TEST ||
				currentItem == eAdvCamItems.FRONT_CAMERA_ZOOM_TEST) {
			switch (rotate) {
				case 0:
					rotation = 180;
					break;
				case 90:
					rotation = 270;
					break;
				case 270:
					rotation = 90;
					break;
				default:
					rotation = 0;
					break;
			}
		}

		return rotation;
	}

	/**
	 * In the first pass, inJustDecodeBounds fills only outWidth and outHeight without allocating
	 * pixels; the second pass decodes with the sample size derived from them.
	 */
	private Bitmap getSuitSizeImage(byte[] pictureBytes) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length, opt);
		opt.inSampleSize = calculateInSampleSize(opt);
		opt.inJustDecodeBounds = false;

		return BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length, opt);
	}

	private void hidePreviewView() {
		FuncLog.debug(TAG, "hidePreviewView");
		mSurfaceV.setVisibility(View.GONE);
		instructionView.setVisibility(View.GONE);
		takePicButton.setVisibility(View.GONE);
		viewFocusSquare.setVisibility(View.GONE);
		btnZoom.setVisibility(View.GONE);
		btnFlash.setVisibility(View.GONE);
	}

	/**
	 * Resets to the pre-capture layout with only the instruction and shutter visible;
	 * showPreviewView then reveals the current item's control.
	 */
	private void initPreviewView() {
		FuncLog.debug(TAG, "initPreviewView");
		instructionView.setVisibility(View.VISIBLE);
		takePicButton.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);
		threeButtonLayout.setVisibility(View.GONE);
		viewFocusSquare.setVisibility(View.GONE);
		btnZoom.setVisibility(View.GONE);
		btnFlash.setVisibility(View.GONE);
		actionLayout.setVisibility(View.GONE);
	}

	/**
	 * Recycles the input bitmap unless it comes back unchanged, so callers must use only the
	 * returned one.
	 */
	private Bitmap rotate(Bitmap bitmap, int rotate) {
		Matrix matrix = new Matrix();

		// for the front camera test, mirror the image before rotating it
		if(getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_ADV_TEST) {
			// setScale replaces the identity and postRotate applies after it, so the image is
			// flipped vertically first and then rotated.
			matrix.setScale(1, -1);
			matrix.postRotate(rotate);
		} else {
			matrix.postRotate(rotate);
		}

		FuncLog.debug(TAG, "rotate, size= " + bitmap.getWidth() + " x " + bitmap.getHeight());
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap
				.getHeight(), matrix, true);

		if (rotatedBitmap != bitmap) {
			bitmap.recycle();
		}

		return rotatedBitmap;
	}

	/**
	 * Toggles only between ON and OFF; any other mode is left alone. The button is marked selected
	 * when flash is turned off.
	 */
	private void setFlash(View v) {
		if (cameraParameters.getFlashMode() != null) {
			if (cameraParameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
				FuncLog.debug(TAG, "setFlash on");
				v.setSelected(false);
				cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			} else if (cameraParameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
				FuncLog.debug(TAG, "setFlash off");
				v.setSelected(true);
				cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			// The same preview and picture size is chosen again before each setParameters here, as
			// in the zoom and focus paths.
			getPreviewSize(cameraParameters);
			camera.setParameters(cameraParameters);
		}
	}

	/**
	 * The answer buttons are disabled first so a double tap cannot record twice. A JSONException
	 * is only logged and the run still advances.
	 */
	private void setResultAndTestNext(boolean result) {
		if (btnYes != null) {
			btnYes.setEnabled(false);
		}

		if (btnNo != null) {
			btnNo.setEnabled(false);
		}

		if (!result) {
			bPass = false;
		}

		try {
			results.put(currentItem.toString(), result ? "SUCCESS" : "FAIL");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		testNextItem();
	}

	private void showConfirmBtn() {
		threeButtonLayout.setVisibility(View.VISIBLE);
		if (btnYes != null) {
			btnYes.setEnabled(true);
		}
		if (btnNo != null) {
			btnNo.setEnabled(true);
		}
		// Retake goes back to the preview of the same item without recording anything, since
		// currentItem is unchanged.
		setConfirmLayout(
				getString(currentItem.getQuestion()),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click supplies the button view, which is kept so later answers can
						// disable it.
						if (btnYes == null) {
							btnYes = (Button) v;
						}
						setResultAndTestNext(true);
					}
				},
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (btnNo == null) {
							btnNo = (Button) v;
						}
						setResultAndTestNext(false);
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FuncLog.debug(TAG, "retake");
						showPreviewView();
					}
				}
		);
	}

	private void showImageView() {
		FuncLog.debug(TAG, "showImage");
		imageView.setVisibility(View.VISIBLE);
		hidePreviewView();
		showConfirmBtn();
	}

	private void showPreviewView() {
		FuncLog.debug(TAG, "showPreviewView, current item= " + currentItem.name());
		initPreviewView();
		instructionView.setText(currentItem.getAction());
		takePicButton.setEnabled(true);
		// Cleared so touch focus works again after a retake.
		takePic = false;
		if (currentItem.isSupport()) {
			mSurfaceV.setVisibility(View.VISIBLE);
			switch (currentItem) {
				case BACK_CAMERA_ZOOM_TEST:
				case FRONT_CAMERA_ZOOM_TEST:
					btnZoom.setVisibility(View.VISIBLE);
					btnZoom.setIsZoomInEnabled(true);
					btnZoom.setIsZoomOutEnabled(true);
					btnZoom.setOnZoomInClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							zoomIn();
						}
					});
					btnZoom.setOnZoomOutClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							zoomOut();
						}
					});
					// The zoom and flash cases both drop any touch-focus listener left by an
					// earlier touch item.
					disableTouchFocus();
					break;
				case FRONT_CAMERA_TOUCH_TEST:
				case BACK_CAMERA_TOUCH_TEST:
					viewFocusSquare.setVisibility(View.VISIBLE);
					// touch to focus area and show it
					viewFocusSquare.initCB(new FocusSquareView.FocusViewCB() {
						@Override
						public void touch(final Rect focusRect, final MotionEvent event) {
							touchFocus(focusRect, event);
						}
					});
					break;
				case BACK_CAMERA_FLASH_TEST:
					btnFlash.setVisibility(View.VISIBLE);
					btnFlash.setSelected(false);
					btnFlash.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							FuncLog.debug(TAG, "flash button is clicked, btn is " + btnFlash.isEnabled());
							setFlash(view);
						}
					});
					disableTouchFocus();
					break;
			}

			// take picture button
			takePicButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					takePicture();
				}
			});

		} else {
			// Unsupported item: the preview is hidden, a not-supported message is shown and the
			// shutter becomes Skip. Skip advances without writing a result, so skipped items are
			// absent from results and leave bPass untouched.
			mSurfaceV.setVisibility(View.GONE);
			showUnsupported();
			takePicButton.setText(R.string.skip);
			takePicButton.setTextSize(60);
			takePicButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					testNextItem();
				}
			});
		}
	}

	private void showProgress() {
		FuncLog.debug(TAG, "showProgress");
		// The dialog is not cancelable, so only stopProgress closes it.
		progressDialog = ProgressDialog.show(mActivity,
				mContext.getString(R.string.decoding),
				mContext.getString(R.string.please_wait)
		);

		progressDialog.setCancelable(false);
	}

	private void showUnsupported() {
		actionLayout.setVisibility(View.VISIBLE);
		actionLayoutLine1.setVisibility(View.VISIBLE);
		recordingPoint.setVisibility(View.GONE);
		tvCountdown.setVisibility(View.GONE);
		tvAction.setVisibility(View.VISIBLE);
		tvAction.setText(R.string.not_support);
	}

	/**
	 * Sorts ascending by area, then reverses, so the largest comes first; for example 1280x720
	 * (921600) comes before 640x480 (307200).
	 */
	private void sortList(List<Camera.Size> sizes) {
		Collections.sort(sizes, new Comparator<Camera.Size>() {
			public int compareSizeArea(Camera.Size o1, Camera.Size o2) {
				return o1.width * o1.height - o2.width * o2.height;
			}

			@Override
			public int compare(Camera.Size o1, Camera.Size o2) {
				return compareSizeArea(o1, o2);
			}
		});
		Collections.reverse(sizes);
	}

	private void stopProgress() {
		FuncLog.debug(TAG, "stopProgress");
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Needs both the system flash feature and FLASH_MODE_ON among the supported modes.
	 */
	private boolean supportFlash() {
		return (mContext.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && cameraParameters
				.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_ON));
	}

	/**
	 * Either macro or auto focus mode counts as support for touch focus.
	 */
	private boolean supportFocus() {
		return (cameraParameters.getSupportedFocusModes().contains(
				Camera.Parameters.FOCUS_MODE_MACRO) || cameraParameters
				.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO));
	}

	private boolean supportZoom() {
		return cameraParameters.isZoomSupported();
	}

	/**
	 * Only the shutter and JPEG callbacks are given; the raw callback is null. The flow continues
	 * in imgCB.
	 */
	private void takePicture() {
		FuncLog.debug(TAG, "takePicture");
		takePicButton.setEnabled(false);
		takePic = true;
		camera.takePicture(shutterCallback, null, imgCB);
	}

	/**
	 * Sets TESTING before taking the item. pollFirst returns null once the queue is empty, which
	 * ends the test. mHandler.startAdvTest is called for the new item before its UI is built.
	 */
	private void testNextItem() {
		testStatus = TestStatus.TESTING;
		takePicButton.setEnabled(true);
		currentItem = items.pollFirst();
		if (currentItem != null) {
			mHandler.startAdvTest(getEnum(), currentItem, mSurfaceV);
			showPreviewView();
		} else {
			// end of item
			endTest();
		}
	}

	/**
	 * Called from the focus square with the rectangle it computed. Each call installs a new
	 * listener that captures that rectangle, then sends the same event to it at once so this tap
	 * is handled now.
	 */
	private void touchFocus(final Rect touchRect, MotionEvent event) {
		FuncLog.debug(TAG, "touchFocus");
		mSurfaceV.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!takePic) {
					// The focus and metering area APIs exist only from API 14; older devices just
					// autofocus.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						List<Camera.Area> listFocusArea = new ArrayList<>();
						// A weight of 1000 is the highest that Camera.Area accepts, and each area
						// is set only if the camera allows at least one.
						listFocusArea.add(new Camera.Area(touchRect, 1000));
						if (cameraParameters.getMaxNumFocusAreas() > 0) {
							cameraParameters.setFocusAreas(listFocusArea);
						}
						if (cameraParameters.getMaxNumMeteringAreas() > 0) {
							cameraParameters.setMeteringAreas(listFocusArea);
						}
						getPreviewSize(cameraParameters);
						camera.setParameters(cameraParameters);
					}
					camera.autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success, Camera camera) {
							FuncLog.debug(TAG, "onAutoFocus, success= " + success);
							// On failure the square stays drawn; only a successful focus cancels
							// autofocus and clears it.
							if (success) {
								camera.cancelAutoFocus();
								if (viewFocusSquare.getVisibility() == View.VISIBLE) {
									viewFocusSquare.clearSquare();
								}
							}
						}
					});
				}
				// Returning false leaves the event unconsumed.
				return false;
			}
		});

		mSurfaceV.dispatchTouchEvent(event);
	}

	/**
	 * Steps by 10 up to the maximum. Example: max 30 and current 25 give 35, which is clamped to
	 * 30. The parameters are applied even when zoom is unsupported.
	 */
	private void zoomIn() {
		if (cameraParameters.isZoomSupported()) {
			final int MAX_ZOOM_VAL = cameraParameters.getMaxZoom();
			int currentZoom = cameraParameters.getZoom();
			if ((currentZoom <= MAX_ZOOM_VAL) && (currentZoom >= 0)) {
				currentZoom += 10;
				if (currentZoom > MAX_ZOOM_VAL) {
					currentZoom = MAX_ZOOM_VAL;
				}
				cameraParameters.setZoom(currentZoom);
			}
		}
		getPreviewSize(cameraParameters);
		camera.setParameters(cameraParameters);
	}

	/**
	 * Steps down by 10 and never below 0. Example: current 5 gives -5, which is clamped to 0; at 0
	 * nothing changes.
	 */
	private void zoomOut() {
		if (cameraParameters.isZoomSupported()) {
			final int MAX_ZOOM_VAL = cameraParameters.getMaxZoom();
			int currentZoom = cameraParameters.getZoom();
			if ((currentZoom <= MAX_ZOOM_VAL) && (currentZoom > 0)) {
				currentZoom -= 10;
				if (currentZoom < 0) {
					currentZoom = 0;
				}
				cameraParameters.setZoom(currentZoom);
			}
		}
		getPreviewSize(cameraParameters);
		camera.setParameters(cameraParameters);
	}

	@SuppressWarnings("deprecation")
	BaseCameraAdvTest(Context context) {
		super(context);
	}

	@Override
	protected void initCamera() {
		if (camera == null) {
			FuncLog.debug(TAG, "initCamera");
			mHandler.initCamera(getEnum(), mSurfaceV, new initCameraCallback() {

				@Override
				public void onSurfaceCreated(Camera cam) {
					FuncLog.debug(TAG, "onSurfaceCreated");
					camera = cam;
					cameraParameters = camera.getParameters();
					if (testStatus == TestStatus.INIT) {
						checkTestItemSupportability();
						testNextItem();
					}
				}

				@Override
				public void onSurfaceDestroyed() {
					FuncLog.debug(TAG, "onSurfaceDestroyed");
					camera = null;
				}
			});
		}
	}

	@Override
	protected void onTestStart() {
		super.onTestStart();
		results = new JSONObject();
	}

	@Override
	protected final void showCameraUI() {
		FuncLog.debug(TAG, "showCameraUI");
		initPreviewView();
		testStatus = TestStatus.INIT;
	}

	private enum TestStatus {
		INIT,
		TESTING
	}

	/**
	 * Each item carries the string resource ids for its instruction and its confirmation question,
	 * plus a support flag set at run time.
	 */
	public enum eAdvCamItems {
		BACK_CAMERA_ZOOM_TEST(R.string.zoom_action, R.string.zoom_q),
		BACK_CAMERA_TOUCH_TEST(R.string.touch_action, R.string.touch_q),
		BACK_CAMERA_FLASH_TEST(R.string.flash_action, R.string.flash_q),
		FRONT_CAMERA_ZOOM_TEST(R.string.zoom_action, R.string.zoom_q),
		FRONT_CAMERA_TOUCH_TEST(R.string.touch_action, R.string.touch_q);

		private int 		action;
		private int 		question;
		private boolean 	bSupported;

		eAdvCamItems(int action, int question) {
			this.action = action;
			this.question = question;
		}

		public int getAction() {
			return action;
		}

		public int getQuestion() {
			return question;
		}

		public boolean isSupport() {
			return bSupported;
		}

		public void setSupport(boolean option) {
			bSupported = option;
		}
	}

	/**
	 * Decodes, downsizes and rotates the JPEG off the UI thread. The image view is held only
	 * weakly, so a view that is no longer referenced elsewhere is skipped.
	 */
	private class ImageDecodeTask extends AsyncTask<Integer, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewRef;
		/**
		 * Held until the decode runs: the picture callback keeps no reference once it returns.
		 */
		private final byte[] imageBytes;

		ImageDecodeTask(byte[] pictureBytes, ImageView imageView) {
			imageBytes = pictureBytes;
			imageViewRef = new WeakReference<>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			FuncLog.debug(TAG, "doInBackground");
			// Sends the progress signal to onProgressUpdate, so the progress dialog appears on the
			// UI thread as decoding begins.
			publishProgress();
			return imageBytes == null ? null : rotate(getSuitSizeImage(imageBytes),
					getRotation(params[0]));
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				// showImageView runs before the image is set and the progress dialog closed; the
				// confirm bar appears even if the weak view reference is gone.
				showImageView();
				ImageView imageView = imageViewRef.get();
				stopProgress();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
					// Tapping the picture toggles the confirm bar so the whole image can be seen.
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (threeButtonLayout.getVisibility() == View.VISIBLE) {
								threeButtonLayout.setVisibility(View.GONE);
							} else {
								threeButtonLayout.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			} else {
				// A failed decode ends the whole test as failed instead of asking about this item.
				FuncLog.error(TAG, "Image bitmap is null, set test result as Fail!");
				stopProgress();
				setTestResult(false);
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			FuncLog.debug(TAG, "onProgressUpdate");
			showProgress();
		}
	}

	private final Camera.ShutterCallback 	shutterCallback = 	new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			// Plays a short UI sound effect at shutter time.
			final AudioManager mgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			mgr.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_RIGHT);
		}
	};

	private final Camera.PictureCallback 	imgCB = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			FuncLog.debug(TAG, "onPictureTaken");
			// Empty data is only logged; the view stays as it is.
			if (data.length > 0) {
				decodeImage(data);
			} else {
				FuncLog.error(TAG, "onPictureTaken fail.");
			}
		}
	};

}
