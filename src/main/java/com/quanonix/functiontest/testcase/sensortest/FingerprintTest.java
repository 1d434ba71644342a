package com.quanonix.functiontest.testcase.sensortest;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.widget.Toast;

import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * FingerprintManager and the keystore calls below need API 23; checkSupported() keeps this test
 * off older devices.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintTest extends BaseTestCase {

    static final String         DEFAULT_KEY_NAME    = "default_key";
    private static final String TAG                 = FingerprintTest.class.getSimpleName();

    /**
     * Request code for the security-settings activity, checked again in handleOnActivityResult().
     */
    private final int ACT_RESULT_SECURITY_SETTING = 0;
    /**
     * Message codes posted from the fingerprint callbacks and handled in doUpdateUI().
     */
    private final int MSG_DETECTED_FAIL = 256;
    private final int MSG_ERROR = 257;

    private final long                  TEST_TIMEOUT        = 30;

    private KeyStore                    keyStore;
    private KeyGenerator                keyGenerator;
    private Cipher                      cipher;
    private FingerprintManager.CryptoObject      cryptoObject;
    private FingerprintManager          fingerprintManager;
    private FingerprintHandler          fingerprintHandler;

    /**
     * Constructor.
     * @param context - context.
     */
    public FingerprintTest(Context context) {
        super(context);
    }

    /**
     * Check if fingerprint is ready for test.
     * The followings shall be prepared.
     * 1. Lock screen security is enabled.
     * 2. Fingerprint is added.
     * @return ready:True, not-ready:False.
     */
    private boolean checkFingerPrintReady() {
        // Short-circuits, so the enrolled-fingerprint check and its warning toast run only if the
        // lock-screen check passes. That check always returns true, so readiness depends on
        // enrolled fingerprints alone.
        return (checkLockScreenSetup() && checkFingerprintExists());
    }

    /**
     * To check fingerprint existence for fingerprint sensor test.
     * @return Ready: True Not-ready:False
     */
    private boolean checkFingerprintExists() {
        boolean result = true;
        // Needs fingerprintManager, which is only set in onCreate(); calling this earlier throws
        // NullPointerException.
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            result = false;
            Toast.makeText(mContext,R.string.fingerprint_sensor_warning,Toast.LENGTH_LONG).show();
        }
        return result;
    }

    /**
     * Check Lock Screen Status Security setting.
     * @return True..
     */
    private boolean checkLockScreenSetup() {
        // An unsecured lock screen only shows a warning toast here; it never makes the check fail.
        if (!mContext.getSystemService(KeyguardManager.class).isKeyguardSecure()) {
            Toast.makeText(mContext,R.string.fingerprint_sensor_warning2,Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated with fingerprint.
     *
     * @param keyName the name of the key to be created
     * @param invalidatedByBiometricEnrollment if {@code false} is passed, the created key will not
     *                          be invalidated even if a new fingerprint is enrolled.The default
     *                          value is {@code true}, so passing
     *                          {@code true} doesn't change the behavior (the key will be invalidated if
     *                          a new fingerprint is enrolled.). Note that this parameter is only
     *                          applied on API level 24 and above.
     */
    private void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            // An AndroidKeyStore KeyStore must be loaded before use; there is no stream or
            // password, so null is passed.
            keyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // setInvalidatedByBiometricEnrollment exists only from API 24, so on API 23 the flag
            // is ignored and the platform default applies.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }

            // The block mode and padding set above must match the transformation string built in
            // init(), or cipher.init() rejects the key.
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            // Checked exceptions become RuntimeException, which initFingerPrinterSensor() catches
            // and records as a failed test.
            throw new RuntimeException(exc);
        }
    }

    /**
     * Display errors.
     * @param errMsg - errors.
     */
    private void detectedError(CharSequence errMsg) {
        Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Diaplay if fingerprint detection failed.
     */
    private void detectedFail() {
        Toast.makeText(mContext, R.string.fingerprint_sensor_error, Toast.LENGTH_SHORT).show();
    }

    // Initialize the KeyStore, KeyGenerator, & Cipher objects
    private void init() {
        try {
            // Key creation and cipher setup run in this order: the key must exist before
            // initCipher() can load it by alias.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }

        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }

        try {
            cipher = Cipher.getInstance( KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC
                    + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
        // Create the key as default, then no need to check key is existed or not by using alias name
        createKey(DEFAULT_KEY_NAME, true);
        // init cipher
        this.initCipher(cipher, DEFAULT_KEY_NAME);
    }

    /**
     * Initialize the {@link Cipher} instance with the created key in the {@link #createKey(String, boolean)}
     * method.
     *
     * @param cipher the Cipher instance to be initialized
     * @param keyName the key name in android key store
     * @return {@code true} if initialization is successful, {@code false} if the lock screen has
     *         been disabled or reset after the key was generated, or if a fingerprint got enrolled
     *         after the key was generated.
     */
    private boolean initCipher(Cipher cipher, String keyName) {
        boolean result = false;
        try {
            keyStore.load(null);
            // Android keystore keys have no password, so null is passed. The cast relies on the
            // alias holding the AES key made by createKey().
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            // Because the key needs user authentication, this only prepares the cipher; it becomes
            // usable after a successful fingerprint match.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            result = true;
        } catch (KeyPermanentlyInvalidatedException keyPermanentlyInvalidatedException) {
            // Ignore this exception
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
        return result;
    }

    /**
     * Initialize the fingerprint sensor test.
     */
    private void initFingerPrinterSensor() {
        try {
            // The callbacks may not run on the UI thread, so failures and errors are posted as
            // Messages and shown as toasts in doUpdateUI(). A match sets the result directly.
            fingerprintHandler = new FingerprintHandler( mContext,
                                                                            new FingerprintCallback() {
                @Override
                public void onFingerprintDetected() {
                    setTestResult(true);
                }

                @Override
                public void onFingerprintDetectedFail() {
                    Message msg = new Message();
                    msg.what = MSG_DETECTED_FAIL;
                    notifyUpdateUI(msg);
                }

                @Override
                public void onFingerprintError(CharSequence errMsg) {
                    Message msg = new Message();
                    msg.what    = MSG_ERROR;
                    msg.obj     = errMsg;
                    notifyUpdateUI(msg);
                }
            });

            // init() must finish before startAuth(), because the CryptoObject wraps the cipher it
            // sets up.
            init();
            fingerprintHandler.startAuth(fingerprintManager, new FingerprintManager.CryptoObject(cipher));
        } catch( RuntimeException e) {
            setTestResult(false);
        }
    }

    /**
     * Launch security setting.
     */
    private void launchSecuritySetting() {
        // The result returns through handleOnActivityResult(), which retries the test once.
        mActivity.startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS),
                                         ACT_RESULT_SECURITY_SETTING);
    }

    /**
     * If the setting related to fingerprint is ready, then go to the fingerprint sensor test.
     * Or else if sensorLaunchSetting is true, means it should go to enable the fingerprint,
     * then go to the Android Lock Screen and Security Settings.
     * @param sensorLaunchSetting
     */
    private void startTest(boolean sensorLaunchSetting) {
        // Three outcomes: ready starts the timed sensor test; not ready with sensorLaunchSetting
        // opens security settings; otherwise the test fails.
        if (this.checkFingerPrintReady() ) {
            // The timeout is armed only when authentication actually starts; onTestTimeout() then
            // records a failure.
            setTimeout(TEST_TIMEOUT);
            initFingerPrinterSensor();
        } else if (sensorLaunchSetting) {
            launchSecuritySetting();
        } else {
            setTestResult(false);
        }
    }

    /**
     * Check if support this test case.
     * Check version first.
     * Then check features.
     * @return True :Supported
     *         False:Not-Supported.
     */
    @Override
    public boolean checkSupported() {
       // Both the API level (FingerprintManager needs 23) and the hardware feature are required.
       return      Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    @Override
    protected void doUpdateUI(Message msg) {
        // The base class sees every message first; only the two fingerprint codes are handled
        // here.
        super.doUpdateUI(msg);
        switch (msg.what) {
            case MSG_DETECTED_FAIL:
                detectedFail();
                break;
            case MSG_ERROR:
                detectedError((CharSequence)msg.obj);
                break;
            default:
                break;
        }
    }

    @Override
    public String getDescription() {
        return getString(R.string.fingerprint_sensor_step1);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.FINGERPRINT;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_fingerprint;
    }

    @Override
    public int getNameId() {
        return R.string.fingerprint_sensor;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_sensortest_fingerprint;
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        FuncLog.debug(TAG, "handleOnActivityResult");
        if (requestCode == ACT_RESULT_SECURITY_SETTING) {
            // Passes false so a second not-ready check fails the test instead of reopening
            // settings.
            startTest(false);
        }
    }

    @Override
    public void onCreate() {
        // Must run before any readiness check, since checkFingerprintExists() dereferences this
        // field.
        fingerprintManager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
        // The result is not used; the call only shows the setup warning toasts early.
        checkFingerPrintReady();
    }

    @Override
    protected void onTestStart() {
        // True lets a not-ready device be sent to security settings once.
        startTest(true);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        if (fingerprintHandler != null) {
            fingerprintHandler.stopAuth();
        }
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        // A timeout always counts as a failure.
        setTestResult(false);
    }

    public interface FingerprintCallback{
        void onFingerprintDetected();
        void onFingerprintDetectedFail();
        void onFingerprintError(CharSequence err);
    }
}
