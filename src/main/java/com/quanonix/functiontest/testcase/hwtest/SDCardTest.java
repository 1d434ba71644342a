/*
 * Decides whether a removable storage volume is present and readable by parsing the output of the
 * mount command. getExternalMounts collects mount points of writable vold volumes plus related
 * paths. checkSupported needs that set to be non-empty, and onTestStart passes when any of its
 * paths can be read. Each call runs mount again, so support and result come from separate
 * snapshots.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

public class SDCardTest extends BaseTestCase {
    private static final String TAG = SDCardTest.class.getSimpleName();

    public SDCardTest(Context context) {
        super(context);
    }

    /**
     * Parses the output of "mount" for writable external volumes mounted by vold.
     */
    private static HashSet<String> getExternalMounts() {
        final HashSet<String> out = new HashSet<String>();
        // Stays empty if starting or reading the process fails, which leaves the returned set
        // empty and the test unsupported.
        String ret = "";
        try {
            // stderr is merged into stdout. The output is read before waiting for the exit, so a
            // table larger than the pipe buffer cannot block the process.
            final Process process = new ProcessBuilder().command("mount")
                    .redirectErrorStream(true).start();
            final InputStream is = process.getInputStream();
            final byte[] buffer = new byte[1024];
            int count;
            while ((count = is.read(buffer)) != -1) {
                ret = ret + new String(buffer, 0, count);
            }
            is.close();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String[] lines = ret.split("\n");
        for (String line : lines) {
            // Lines mentioning asec are skipped before the filesystem match, whatever else they
            // contain.
            if (!line.toLowerCase(Locale.US).contains("asec")) {
                // The case-insensitive pattern needs vold, then one of the listed filesystem
                // types, then rw later on the same line, in that order.
                if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                    String[] fields = line.split(" ");
                    for (String field : fields) {
                        // Example: a matching line holding /dev/block/vold/179:1 and
                        // /storage/sdcard1 has two fields starting with a slash. The first
                        // contains vold and is dropped, leaving /storage/sdcard1.
                        if (field.startsWith("/")) {
                            if (!field.toLowerCase(Locale.US).contains("vold")) {
                                out.add(field);
                            }
                        }
                    }
                }
            }
        }

        // iterate over a copy, since matching mount points are added to the set
        Iterator<String> iterator = new HashSet<String>(out).iterator();
        while (iterator.hasNext()) {
            String mountName = iterator.next();
            // Only the last path segment is compared. For /storage/sdcard1 that segment is
            // sdcard1, so a line whose second token is /mnt/media_rw/sdcard1 adds that path too.
            String mountNameSplit[] = mountName.split("/");
            for (String line : lines) {
                StringTokenizer st = new StringTokenizer(line, " ");
                // The first token is skipped, and the second is taken as the path to compare.
                String dev = st.nextToken();
                dev = st.nextToken();
                if (dev.contains(mountNameSplit[mountNameSplit.length - 1])) {
                    out.add(dev);
                }
            }
        }
        return out;
    }

    private boolean isExternalStorageExist() {
        return (getExternalMounts().size() > 0);
    }

    @Override
    public boolean isAutoTestCase() {
        return true;
    }

    @Override
    public boolean checkSupported() {
        return isExternalStorageExist();
    }

    @Override
    protected void onTestStart() {
        // The result is true as soon as one collected path answers canRead; with an empty set it
        // is false.
        setTestResult(isExternalStorageReadable());
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.SD_CARD;
    }

    @Override
    public int getNameId() {
        return R.string.sd_card;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_sdcard;
    }

    @Override
    public String getDescription() {
        return getString(R.string.sd_card_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_sdcard;
    }

    public boolean isExternalStorageReadable() {
        boolean isExternalStorageReadable = false;
        final HashSet<String> out = getExternalMounts();
        Iterator<String> iterator = out.iterator();
        while (iterator.hasNext()) {
            String mountName = iterator.next();
            File storage = new File(mountName);
            if (storage.canRead()) {
                isExternalStorageReadable = true;
                break;
            }
        }
        return isExternalStorageReadable;
    }
}
