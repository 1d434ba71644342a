/*
 * Tests the notification LED by posting a blinking notification and asking the user to confirm
 * what they see. onCreate caches the NotificationManager. onTestStart shows the confirm prompt and
 * then posts notification 0, and onTestStop cancels that same id, so the ids in
 * setupNotificationLED and onTestStop must stay equal.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class NotificationLedTest extends BaseTestCase {
    @SuppressWarnings("unused")
    private final String TAG = getClass().getSimpleName();
    private NotificationManager notificationManager;


    public NotificationLedTest(Context context) {
        super(context);
    }

    private void setupNotificationLED() {
        Intent intent = new Intent(mContext, TestActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification opens TestActivity as a launcher entry. FLAG_ONE_SHOT lets this
        // PendingIntent be sent only once.
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_ONE_SHOT);

        // setLights gets the colour value 0xff with 400 ms on and 400 ms off, so the light blinks
        // at an even rhythm while the notification is posted.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.icono_led)
                .setContentTitle(mContext.getString(R.string.notification_led_test))
                .setContentText(mContext.getString(R.string.notification_led_test_statusbar))
                .setContentIntent(pIntent)
                .setLights(0xff, 400, 400);
        // Posting uses notificationManager, so onCreate must have run before the test starts.
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void showConfirmLayout() {
        // Color.WHITE is passed along with the prompt text. The first listener records true and
        // the second records false.
        setConfirmLayout(getString(R.string.notification_led_test_confirm), Color.WHITE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTestResult(true);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTestResult(false);
            }
        });
    }

    /* BaseTestCase Override Start */

    @Override
    protected void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onTestStart() {
        showConfirmLayout();
        setupNotificationLED();
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        // Removes the notification posted under id 0, so the light stops once the test stops.
        notificationManager.cancel(0);
    }
	/* BaseTestCase Override End */

    @Override
    public boolean checkSupported() {
        // Always offered; the code does not ask whether the device has an LED.
        return true;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.NOTIFICATION_LED_TEST;
    }

    @Override
    public int getNameId() {
        return R.string.notification_led_test;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_led;
    }

    @Override
    public String getDescription() {
        return getString(R.string.notification_led_test_step1);
    }


    @Override
    public int getTestingLayout() {
        return R.layout.layout_screentest_ledtest;
    }
}
