/*
 * Runs thirteen confirm-only case classes through one shared check, one parameterized run per
 * class. Each class is built by reflection through its Context constructor and opened in a single
 * CaseRunner run. The run must show the case's own name as title, then show the confirm panel with
 * a non-empty prompt after start. The answer must end the run at once: yes stores RESULT_OK and no
 * stores RESULT_FAIL under the case's enum.
 */
package com.quanonix.functiontest.testcase.hwtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The cases whose result is the tester's answer on the confirm panel. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ConfirmCasesTest {

    /**
     * The name pattern {0} labels each run with its case class, so a failure names the case.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> cases() {
        return Arrays.asList(new Object[][]{
                {DecorationTest.class}, {EngravingTest.class}, {FreeOfChipsTest.class},
                {GenuineDeviceTest.class}, {LCDCrackTest.class}, {LDIStickerTest.class},
                {MHLTest.class}, {ManufacturerHousingTest.class}, {RemoveAccessoryTest.class},
                {SIMTrayTest.class}, {IMEITest.class}, {DeviceInfoTest.class},
                {NotificationLedTest.class}});
    }

    /**
     * Set once per run from one row of cases(); each listed class needs a public constructor
     * taking a Context, or getConstructor throws in answer.
     */
    private final Class<? extends BaseTestCase> type;

    public ConfirmCasesTest(Class<? extends BaseTestCase> type) {
        this.type = type;
    }

    private void answer(boolean yes, int expected) throws Exception {
        Context context = CaseRunner.context();
        BaseTestCase testCase = type.getConstructor(Context.class).newInstance(context);
        CaseRunner run = CaseRunner.single(testCase);
        // The title is compared with the string resource the case itself names, so the check holds
        // in any locale.
        assertEquals(context.getString(testCase.getNameId()),
                ((TextView) run.view(R.id.tv_title)).getText().toString());
        run.start();
        assertEquals(View.VISIBLE, run.view(R.id.lo_confirm).getVisibility());
        assertTrue(((TextView) run.view(R.id.tv_confirm_txt)).getText().length() > 0);
        run.answer(yes);
        assertTrue(run.isFinished());
        // Boxed with Integer.valueOf because result returns an Integer, which an int would not
        // equal under the Object overload.
        assertEquals(Integer.valueOf(expected), run.result(testCase.getEnum()));
    }

    @Test
    public void yesPasses() throws Exception {
        answer(true, BaseTestCase.RESULT_OK);
    }

    @Test
    public void noFails() throws Exception {
        answer(false, BaseTestCase.RESULT_FAIL);
    }
}
