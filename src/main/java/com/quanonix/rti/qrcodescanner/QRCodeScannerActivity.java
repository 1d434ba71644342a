/*
 * Opens the default camera when the preview surface appears and tries to decode a QR code from
 * each preview frame with ZXing. The first decoded code, or a complete manual entry in the two
 * text fields, ends the activity through finishWith. The camera is released when the surface is
 * destroyed, when the activity finishes and in onDestroy, and releaseCamera can be called
 * repeatedly.
 */
package com.quanonix.rti.qrcodescanner;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.rti.R;

import java.io.IOException;

/**
 * Returns the text of the first QR code seen in the camera preview as SCAN_RESULT, or a typed
 * short-link code and transaction id as INPUT_URL and INPUT_ID. Back returns RESULT_CANCELED.
 */
public class QRCodeScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = QRCodeScannerActivity.class.getSimpleName();
    /**
     * Null while no camera is open; releaseCamera resets it.
     */
    private Camera camera;
    private EditText urlEdit;
    private EditText idEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scanner);
        ((SurfaceView) findViewById(R.id.sv_preview)).getHolder().addCallback(this);
        urlEdit = (EditText) findViewById(R.id.et_url);
        idEdit = (EditText) findViewById(R.id.et_id);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = urlEdit.getText().toString().trim();
                String id = idEdit.getText().toString().trim();
                // When either field is blank the click does nothing and scanning goes on.
                if (!url.isEmpty() && !id.isEmpty()) {
                    finishWith(new Intent().putExtra("INPUT_URL", url).putExtra("INPUT_ID", id));
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() opens the first back-facing camera and returns null when the device
            // has none, so the preview starts only for a non-null camera.
            camera = Camera.open();
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(this);
                camera.startPreview();
            }
        } catch (IOException | RuntimeException e) {
            FuncLog.error(TAG, "camera error " + e);
            // Releases a camera that opened but failed in a later step, such as setting the
            // preview display.
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The preview size is read on every frame because the layout of the data buffer depends on
        // it.
        Camera.Size size = cam.getParameters().getPreviewSize();
        // The whole frame is the crop; the luminance source reads the leading width × height
        // bytes, which in the default NV21 preview format are the grey plane.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // A fresh reader is used for each frame; a failed decode throws a ReaderException
            // subclass.
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            finishWith(new Intent().putExtra("SCAN_RESULT", text));
        } catch (ReaderException e) {
            // No QR code in this frame: wait for the next one.
        }
    }

    private void finishWith(Intent data) {
        // Releasing first clears the preview callback, so later frames cannot decode again and
        // call finish a second time.
        releaseCamera();
        setResult(RESULT_OK, data);
        finish();
    }

    private void releaseCamera() {
        if (camera != null) {
            // Unhooking the callback before stopPreview keeps frames from reaching onPreviewFrame
            // during teardown.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers an activity destroyed before surfaceDestroyed released the camera; when the
        // camera is already gone the call does nothing.
        releaseCamera();
    }
}
