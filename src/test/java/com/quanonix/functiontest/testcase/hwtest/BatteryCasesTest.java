/*
 * Tests the battery cases, fed by a sticky ACTION_BATTERY_CHANGED broadcast with fixed values.
 * BatteryTest and BatteryTest2 show a list of title=value rows, read straight from the list
 * adapter, and then take a yes or no answer. BatteryTest2 also colours its temperature row red
 * from 40 °C up. BatteryChargeTest passes as soon as it starts if the battery is charging, and
 * fails after 15 s of fake time if it is not.
 */
package com.quanonix.functiontest.testcase.hwtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class BatteryCasesTest {

    /** The sticky battery state the device reports. */
    static void battery(int status, int plugged) {
        // With these values the rows show level 80 as "80%", temperature 285 (tenths of a degree)
        // as "28.5", voltage as 4100 and technology as Li-ion.
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 285)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
        CaseRunner.context().sendStickyBroadcast(intent);
    }

    /** The sticky battery state last sent. */
    private static Intent batteryState() {
        // Registering a null receiver registers nothing and returns the current sticky intent.
        return CaseRunner.context().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Builds "title=value;" for each adapter position from freshly bound row views, so no layout
     * pass of the ListView is needed.
     */
    private static String rows(CaseRunner run) {
        ListView list = (ListView) run.view(R.id.view_list);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            text.append(((TextView) row.findViewById(R.id.txt_title)).getText()).append('=')
                    .append(((TextView) row.findViewById(R.id.txt_value)).getText()).append(';');
        }
        return text.toString();
    }

    private void batteryInfo(Function<Context, BaseTestCase> newCase, TEST_CASE key) {
        // Each case runs twice, once with a yes answer expecting RESULT_OK and once with a no
        // expecting RESULT_FAIL, each time from a fresh battery state.
        for (boolean yes : new boolean[]{true, false}) {
            battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
            CaseRunner run = CaseRunner.single(newCase.apply(CaseRunner.context())).start();
            String rows = rows(run);
            // The rows text is the failure message, so a miss shows what was actually displayed.
            assertTrue(rows, rows.contains("=80%;") && rows.contains("=28.5")
                    && rows.contains("=4100") && rows.contains("=Li-ion;"));
            run.answer(yes);
            assertEquals(Integer.valueOf(yes ? BaseTestCase.RESULT_OK : BaseTestCase.RESULT_FAIL),
                    run.result(key));
        }
    }

    @Test
    public void batteryShowsTheBatteryStateThenTakesTheAnswer() {
        batteryInfo(BatteryTest::new, TEST_CASE.BATTERY);
    }

    @Test
    public void battery2ShowsTheBatteryStateThenTakesTheAnswer() {
        batteryInfo(BatteryTest2::new, TEST_CASE.BATTERY2);
    }

    @Test
    public void bothBatteryCasesShowTheOtherRowsWhenTheTechnologyIsMissing() {
        for (Function<Context, BaseTestCase> newCase : List.<Function<Context, BaseTestCase>>of(
                BatteryTest::new, BatteryTest2::new)) {
            battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
            // A copy of the current state is made without technology, and sending it as a sticky
            // broadcast replaces the one that battery() left.
            Intent state = batteryState();
            state.removeExtra(BatteryManager.EXTRA_TECHNOLOGY);
            CaseRunner.context().sendStickyBroadcast(state);
            String rows = rows(CaseRunner.single(newCase.apply(CaseRunner.context())).start());
            assertTrue(rows, rows.contains("=80%;") && rows.contains("=4100") && !rows.contains("Li-ion"));
        }
    }

    @Test
    public void battery2TemperatureIsRedOnlyWhileAt40OrMore() {
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        CaseRunner run = CaseRunner.single(new BatteryTest2(CaseRunner.context())).start();
        ListView list = (ListView) run.view(R.id.view_list);
        Intent state = batteryState();
        // A non-sticky update with temperature 410, shown as 41.0, goes to the running case; row 2
        // is the temperature row.
        CaseRunner.context().sendBroadcast(new Intent(state).putExtra(BatteryManager.EXTRA_TEMPERATURE, 410));
        run.idle();
        // The list redraws into the row views it already has.
        View row = list.getAdapter().getView(2, null, list);
        TextView value = row.findViewById(R.id.txt_value);
        assertEquals(Color.RED, value.getCurrentTextColor());
        CaseRunner.context().sendBroadcast(new Intent(state).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        run.idle();
        // Binding 30.0 into the same row view checks that the red colour is reset when a row is
        // reused, not only that a fresh row starts uncoloured.
        list.getAdapter().getView(2, row, list);
        assertTrue(value.getText().toString().startsWith("30.0"));
        assertNotEquals(Color.RED, value.getCurrentTextColor());
    }

    @Test
    public void chargingPassesAtOnce() {
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        CaseRunner run = CaseRunner.single(new BatteryChargeTest(CaseRunner.context())).start();
        assertTrue(run.isFinished());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.BATTERY_CHARGE));
        // 20 s after the pass the result is still RESULT_OK, so the 15-s timeout does not
        // overwrite it.
        run.advance(20_000);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.BATTERY_CHARGE));
    }

    @Test
    public void noChargingFailsAfter15s() {
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        CaseRunner run = CaseRunner.single(new BatteryChargeTest(CaseRunner.context())).start();
        // At 14 s the case is still waiting; the 15th second ends it with RESULT_FAIL.
        run.advance(14_000);
        assertFalse(run.isFinished());
        run.advance(1_000);
        assertTrue(run.isFinished());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.BATTERY_CHARGE));
    }
}
