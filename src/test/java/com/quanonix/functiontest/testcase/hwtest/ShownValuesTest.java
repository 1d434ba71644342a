/*
 * Checks the values confirm cases put on screen before the tester answers. setUp gives the
 * telephony service a fixed device id. The IMEI case shows that id as is. The device-info list
 * shows it as its third row, after the model and a storage size. The storage row rounds the
 * registered /data size up to a card size, checked in a default and a comma locale. The
 * notification-LED case is checked for the blink timing of the notification it posts and for
 * removing it once answered.
 */
package com.quanonix.functiontest.testcase.hwtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/** What the confirm cases show the tester before the answer. */
@RunWith(RobolectricTestRunner.class)
public class ShownValuesTest {
    /**
     * Read back from both the IMEI view and the device-info list.
     */
    private static final String IMEI = "356938035643809";

    @Before
    public void setUp() {
        Context context = CaseRunner.context();
        // Set before each test and ahead of any case start, so the cases read this id.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    @Test
    public void imeiShowsTheDeviceId() {
        CaseRunner run = CaseRunner.single(new IMEITest(CaseRunner.context())).start();
        assertEquals(IMEI, ((TextView) run.view(R.id.tv_imei)).getText().toString());
    }

    @Test
    public void deviceInfoListsModelStorageAndImei() {
        // 20 GB of /data shows as the next card size up
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 20 * 262144, 0, 0);
        CaseRunner run = CaseRunner.single(new DeviceInfoTest(CaseRunner.context())).start();
        ListView list = (ListView) run.view(R.id.list_device_info);
        StringBuilder rows = new StringBuilder();
        // Builds each row through the adapter as the list would and joins the value texts with
        // ';'. The expected string therefore fixes both order and count: model, storage, id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView value = list.getAdapter().getView(i, null, list).findViewById(R.id.txt_value);
            rows.append(value.getText()).append(';');
        }
        // 20 GB of /data becomes 32GB, the next size up.
        assertEquals(Build.MODEL + ";32GB;" + IMEI + ";", rows.toString());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void deviceInfoStorageUnderACommaLocale() {
        // 20.5 GB reads "20,5" in German
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 20 * 262144 + 131072, 0, 0);
        CaseRunner run = CaseRunner.single(new DeviceInfoTest(CaseRunner.context())).start();
        ListView list = (ListView) run.view(R.id.list_device_info);
        // Position 1 is the storage row, the second after the model.
        TextView value = list.getAdapter().getView(1, null, list).findViewById(R.id.txt_value);
        // 20.5 GB still becomes 32GB; the comma locale must not change the size picked.
        assertEquals("32GB", value.getText().toString());
    }

    @Test
    public void notificationLedBlinksUntilTheAnswer() {
        NotificationManager manager = (NotificationManager)
                CaseRunner.context().getSystemService(Context.NOTIFICATION_SERVICE);
        CaseRunner run = CaseRunner.single(new NotificationLedTest(CaseRunner.context())).start();
        // The case posts under id 0 and must ask for 400 ms on and 400 ms off.
        Notification led = shadowOf(manager).getNotification(0);
        assertEquals(400, led.ledOnMS);
        assertEquals(400, led.ledOffMS);
        run.answer(true);
        // After the answer, no notification with id 0 remains, so answering stops the blink.
        assertNull(shadowOf(manager).getNotification(0));
    }
}
