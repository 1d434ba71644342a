/*
 * Checks the IR case against a consumer IR service registered in Robolectric's service manager at
 * the start of each test. With an emitter, the case keeps transmitting while it waits, and the
 * tester's answer sets the result and stops further sends. Without one, it fails at start after
 * asking once and sends nothing. The service counts both queries and transmissions so the tests
 * can check each, and tearDown removes the registration again.
 */
package com.quanonix.functiontest.testcase.hwtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.IConsumerIrService;
import android.os.IBinder;

import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IRCaseTest {

    /** The consumer IR service; like the platform's, it refuses to transmit without an emitter. */
    private static class IrService implements IConsumerIrService {
        /**
         * Fixed per instance; transmit throws when it is false.
         */
        final boolean emitter;
        /**
         * Counts hasIrEmitter calls; the no-emitter test expects exactly one.
         */
        int asked;
        /**
         * Counts only transmissions that went through; a refused call throws before the increment.
         */
        int sent;

        IrService(boolean emitter) {
            this.emitter = emitter;
            // Registers in the constructor, so creating an instance is enough for the case to find
            // it under CONSUMER_IR_SERVICE.
            ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class, this);
        }

        public boolean hasIrEmitter() {
            asked++;
            return emitter;
        }

        public void transmit(String packageName, int carrierFrequency, int[] pattern) {
            if (!emitter) throw new UnsupportedOperationException("IR emitter not available");
            sent++;
        }

        public int[] getCarrierFrequencies() {
            return null;
        }

        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Runs after every test, failed ones included, so a service registered in one test does not
     * carry into the next.
     */
    @After
    public void tearDown() {
        // ShadowServiceManager.reset keeps added services: take the stand-in out again
        ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowServiceManager.class, "binderServices")
                .remove(Context.CONSUMER_IR_SERVICE);
    }

    private void answer(boolean yes, int expected) {
        IrService ir = new IrService(true);
        CaseRunner run = CaseRunner.single(new IRTest(CaseRunner.context())).start();
        // One simulated second must bring at least two sends, so the case repeats rather than
        // sending once.
        run.advance(1_000);
        assertTrue(ir.sent >= 2);
        run.answer(yes);
        assertEquals(Integer.valueOf(expected), run.result(TEST_CASE.IR_TEST));
        // The count is taken after the answer; two more seconds must add nothing, which shows the
        // answer stopped the repeats.
        int sent = ir.sent;
        run.advance(2_000);
        assertEquals(sent, ir.sent);
    }

    @Test
    public void sendsUntilYesPasses() {
        answer(true, BaseTestCase.RESULT_OK);
    }

    @Test
    public void sendsUntilNoFails() {
        answer(false, BaseTestCase.RESULT_FAIL);
    }

    @Test
    public void noEmitterFailsOnceWithoutSending() {
        IrService ir = new IrService(false);
        CaseRunner run = CaseRunner.single(new IRTest(CaseRunner.context())).start();
        // Finished straight after start with no answer, because the service reports no emitter.
        assertTrue(run.isFinished());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.IR_TEST));
        run.advance(2_000);
        assertEquals(1, ir.asked);
        assertEquals(0, ir.sent);
    }
}
