package com.quanonix.rti;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quanonix.rti.qrcodescanner.QRCodeScannerActivity;
import com.quanonix.rti.ui.LoginActivity;
import com.quanonix.rti.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.Supplier;

/** Test helpers for the app's own flow: the scanner's camera, waiting for the web service. */
public class AppFlow {

    /** Runs the scanner started by intent, shows it a QR code holding text and returns its result. */
    public static Intent scan(Intent intent, String text) throws Exception {
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, intent).setup().get();
        SurfaceView preview = scanner.findViewById(R.id.sv_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // The reader misses a few codes upright that it reads upside down: as a camera sends more
        // frames, a missed frame is followed by the code turned.
        for (int turn = 0; turn < 2 && !scanner.isFinishing(); turn++) {
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
                }
            }
            shadowOf(camera).invokePreviewCallback(frame);
            code.rotate180();
        }
        assertTrue(scanner.isFinishing());
        return shadowOf(scanner).getResultIntent();
    }

    /** Logs in by scanning the session QR code of transaction id and returns the test list it opens. */
    public static MainActivity login(WebService service, String id) throws Exception {
        return loginController(service, id).get();
    }

    public static ActivityController<MainActivity> loginController(WebService service, String id) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_start).performClick();
        Intent scanner = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(scanner, Activity.RESULT_OK, scan(scanner, service.qrText(id)));
        return Robolectric.buildActivity(MainActivity.class, awaitStarted(login)).setup();
    }

    /** Turns the screen of the activity that controller runs to landscape. */
    public static void turn(ActivityController<?> controller) {
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
    }

    /** Runs the main looper until value gives non-null: the web service answers on another thread. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T t = value.get();
            if (t != null) {
                return t;
            }
            Thread.sleep(50);
        }
        fail("timed out");
        return null;
    }

    /** Clicks view and runs what the click posted to the main looper. */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent awaitStarted(Activity activity) throws InterruptedException {
        return await(() -> shadowOf(activity).getNextStartedActivity());
    }

    /** Waits for a shown AlertDialog that is no progress dialog, and returns its message. */
    public static String awaitDialogMessage() throws InterruptedException {
        return await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && !(dialog instanceof android.app.ProgressDialog)) {
                return shadowOf((AlertDialog) dialog).getMessage().toString();
            }
            return null;
        });
    }
}
