package com.quanonix.functiontest.testcase.testcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.hwtest.IMEITest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void singleRunShowsStartPageThenReturnsTheAnswer() {
        CaseRunner run = CaseRunner.single(new IMEITest(CaseRunner.context()));
        assertEquals("1/1", ((TextView) run.view(R.id.tv_counter)).getText().toString());
        assertEquals("IMEI", ((TextView) run.view(R.id.tv_title)).getText().toString());
        run.start();
        assertNotNull(run.view(R.id.tv_imei));
        assertEquals(View.VISIBLE, run.view(R.id.lo_confirm).getVisibility());
        run.answer(true);
        assertTrue(run.isFinished());
        assertEquals(Activity.RESULT_OK, run.resultCode());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TestCaseManager.TEST_CASE.IMEI));
    }
}
