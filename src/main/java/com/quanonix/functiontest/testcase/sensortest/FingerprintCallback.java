/*
 * A callback interface with two no-argument notifications and two notifications that carry error
 * text as a CharSequence.
 */
package com.quanonix.functiontest.testcase.sensortest;

interface FingerprintCallback{
    void onFingerprintDetected();
    void onFingerprintDetectedFail();
    void onAuthenticationError(CharSequence errString);
    void onFingerprintError(CharSequence errString);

}
