/*
 * Forwards fingerprint framework callbacks to the test's FingerprintTest.FingerprintCallback:
 * success goes to onFingerprintDetected, an unrecognised finger to onFingerprintDetectedFail, and
 * help text to onFingerprintError. startAuth begins authentication with a cancellation signal
 * created with the handler, and stopAuth cancels it through that same signal.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.content.ContextCompat;

import com.quanonix.functiontest.util.FuncLog;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    private static final String TAG = FingerprintHandler.class.getSimpleName();

    private Context context;
    private FingerprintTest.FingerprintCallback callback;
    private CancellationSignal cancellationSignal = new CancellationSignal();

    FingerprintHandler(Context context, FingerprintTest.FingerprintCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Error codes and text are only logged; the callback is not told, so no result comes from
        // this path.
        FuncLog.debug(TAG, "AuthenticationError");
    }


    @Override
    public void onAuthenticationFailed() {
        FuncLog.debug(TAG, "onAuthenticationFailed");
        // Authentication ran but the finger did not match, which the test receives as a detection
        // failure.
        callback.onFingerprintDetectedFail();
    }


    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        FuncLog.debug(TAG, "onAuthenticationHelp, "+helpString);
        // Help text is passed to the test as an error message.
        callback.onFingerprintError(helpString);
    }


    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        FuncLog.debug(TAG, "onAuthenticationSucceeded");
        callback.onFingerprintDetected();
    }

    /**
     * stopAuth cancels the authentication started here through cancellationSignal.
     */
    void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {

        // If checkSelfPermission for USE_FINGERPRINT is not PERMISSION_GRANTED, this returns silently:
        // no authentication starts and no callback fires.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Passes flags 0 and a null handler; cancellation uses the signal field shared with
        // stopAuth.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    void stopAuth() {
        // Cancels any authentication started with this handler's signal.
        cancellationSignal.cancel();
    }
}
