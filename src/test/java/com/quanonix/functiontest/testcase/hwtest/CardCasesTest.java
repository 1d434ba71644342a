/*
 * Tests the SD card case against the mount table and the SIM card case against the telephony
 * shadow. Card lines are written to MOUNT_EXTRA, a file named with this JVM's process id, which
 * stubs/bin/mount adds to its table; tearDown deletes it after each test. Both cases finish on
 * start, so each helper returns the result at once.
 */
package com.quanonix.functiontest.testcase.hwtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** SD card (read from the mount table, see stubs/bin/mount) and SIM card. */
@RunWith(RobolectricTestRunner.class)
public class CardCasesTest {
    /** The lines stubs/bin/mount adds to its table when run by this JVM. */
    private static final File MOUNT_EXTRA = new File("/tmp/mount-extra." + ProcessHandle.current().pid());

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Deleting the file means each test starts from the table without extra lines; noCardFails
        // depends on that.
        MOUNT_EXTRA.delete();
    }

    private Integer sdCard() {
        CaseRunner run = CaseRunner.single(new SDCardTest(CaseRunner.context())).start();
        assertTrue(run.isFinished());
        return run.result(TEST_CASE.SD_CARD);
    }

    @Test
    public void mountedCardPasses() throws Exception {
        String card = folder.newFolder("sdcard1").getPath();
        // A vfat vold block device mounted at a real temporary folder is the entry the case should
        // take for a card.
        Files.writeString(MOUNT_EXTRA.toPath(), "/dev/block/vold/179:65 " + card
                + " vfat rw,dirsync,nosuid,nodev,noexec,relatime,uid=1000,gid=1015,utf8 0 0\n");
        assertTrue(new SDCardTest(CaseRunner.context()).checkSupported());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), sdCard());
    }

    /**
     * About 1500 tmpfs lines of roughly 66 bytes, some 100 KB, come before the card line. The
     * timeout fails the test rather than letting it hang if reading the mount output stalls.
     */
    @Test(timeout = 60_000)
    public void cardPassesBehindAMountTableLargerThanThePipe() throws Exception {
        String card = folder.newFolder("sdcard1").getPath();
        StringBuilder table = new StringBuilder();
        for (int i = 0; i < 1500; i++) {
            table.append("tmpfs /mnt/runtime/").append(i).append(" tmpfs rw,seclabel,nosuid,nodev,relatime 0 0\n");
        }
        table.append("/dev/block/vold/179:65 ").append(card).append(" vfat rw,relatime 0 0\n");
        Files.writeString(MOUNT_EXTRA.toPath(), table);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), sdCard());
    }

    @Test
    public void noCardFails() {
        // Without extra lines the table has no card entry, so checkSupported is false and the case
        // records RESULT_FAIL.
        assertFalse(new SDCardTest(CaseRunner.context()).checkSupported());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), sdCard());
    }

    private Integer simCard(int state) {
        // The shadow's SIM state decides the outcome: READY passes, and PIN_REQUIRED fails.
        shadowOf((TelephonyManager) CaseRunner.context().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(state);
        CaseRunner run = CaseRunner.single(new SIMCardTest(CaseRunner.context())).start();
        assertTrue(run.isFinished());
        return run.result(TEST_CASE.SIM_CARD);
    }

    @Test
    public void readySimPasses() {
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), simCard(TelephonyManager.SIM_STATE_READY));
    }

    @Test
    public void lockedSimFails() {
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), simCard(TelephonyManager.SIM_STATE_PIN_REQUIRED));
    }
}
