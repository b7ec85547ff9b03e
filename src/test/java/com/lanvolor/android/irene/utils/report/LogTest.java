/*
 * Tests how Log's switches follow the app's debuggable flag, and tests BugReport's listeners,
 * record list and report file. setUp notes the shallowest folder of the report path that does not
 * yet exist, so tearDown deletes only folders this run created. tearDown also restores Log's
 * static switches, record collection and the debuggable flag, because these outlive a single test.
 */
package com.lanvolor.android.irene.utils.report;

import static com.lanvolor.android.irene.StandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.lanvolor.android.irene.core.IreneService;
import com.lanvolor.android.irene.core.SpyApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    // BugReport's folder, relative to the working directory; the first missing part is ours to delete
    private static final String[] DIRS = {"mnt", "mnt/sdcard", "mnt/sdcard/com.lanvolor.android.irene"};
    private File mCreated;

    @Before
    public void setUp() {
        // Walks from the deepest folder up while folders are missing. If mnt exists but mnt/sdcard
        // does not, mCreated ends as mnt/sdcard. If all exist, it stays null, and JUnit's new
        // instance per test starts it at null.
        for (int i = DIRS.length - 1; i >= 0 && !new File(DIRS[i]).exists(); i--) {
            mCreated = new File(DIRS[i]);
        }
    }

    @After
    public void tearDown() throws InterruptedException {
        Log.reportMessageTypeEnabled = false;
        Log.reportLocationEnabled = false;
        Log.reportToFileEnabled = false;
        Log.messageTypes = EnumSet.allOf(Log.MessageType.class);
        BugReport.getInstance().setCollectRecords(false);
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        if (mCreated != null) {
            // reports are written on threads of their own: let the last ones land first
            Thread.sleep(300);
            delete(mCreated);
        }
    }

    private static void delete(File file) {
        // Children go first because File.delete fails on a folder that is not empty. listFiles
        // gives null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    @Test
    public void debuggableAppReportsToFileWithTypeAndLocation() throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        assertFalse(SpyApp.isLogEnabled(RuntimeEnvironment.getApplication()));
        Robolectric.buildService(IreneService.class).create();
        // A non-debuggable app is expected to leave all three report switches off after the
        // service is created.
        assertFalse(Log.reportToFileEnabled || Log.reportLocationEnabled || Log.reportMessageTypeEnabled);

        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // With FLAG_DEBUGGABLE set, creating the service again is expected to turn all three
        // switches on.
        Robolectric.buildService(IreneService.class).create();
        assertTrue(Log.reportToFileEnabled && Log.reportLocationEnabled && Log.reportMessageTypeEnabled);
        // (?ms) lets ^ and $ match at each line and . cross lines. The file must hold a line of
        // the form d:[yyyy-MM-dd HH:mm:ss.SSS: IreneService:onCreate:LINE]: onCreate.
        await(() -> BugReport.getInstance().read().matches("(?ms).*^d:\\[\\d{4}-\\d\\d-\\d\\d "
                + "\\d\\d:\\d\\d:\\d\\d\\.\\d{3}: IreneService:onCreate:\\d+\\]: onCreate$.*"));
    }

    @Test
    public void reportsReachListenersRecordsAndFileForChosenTypes() throws Exception {
        Log.reportMessageTypeEnabled = true;
        Log.reportToFileEnabled = true;
        // Only e and w are chosen, so the info message is expected to reach neither listeners,
        // records nor file.
        Log.messageTypes = EnumSet.of(Log.MessageType.e, Log.MessageType.w);
        // A unique suffix that separates this test's messages from anything else reported into the
        // shared singleton and its file.
        String id = Long.toString(System.nanoTime());
        BugReport report = BugReport.getInstance();
        report.setCollectRecords(true);
        // an existing folder spares the first report's pruning warning, itself a report
        new File(DIRS[2]).mkdirs();
        List<Object> heard = new ArrayList<>();
        BugReportListener listener = message -> {
            if (message.toString().endsWith(id)) {
                heard.add(message);
            }
        };
        report.addListener(listener);

        Log.i("tag", "info " + id);
        Log.e("tag", "error " + id);
        report.removeListener(listener);
        Log.w("tag", "warning " + id);

        // The listener was removed before the warning and info is filtered out, so it heard only
        // the error.
        assertEquals(Arrays.asList("e:error " + id), heard);
        // threads left by other tests may report too: only this test's records are counted
        assertEquals(Arrays.asList("e:error " + id, "w:warning " + id), report.getRecords(0, report.size())
                .stream().filter(record -> record.endsWith(id)).collect(Collectors.toList()));
        // Writing to the file is asynchronous, so the test waits for the warning line; the error,
        // reported before it, must be there by then.
        await(() -> report.read().contains("w:warning " + id + "\n"));
        assertTrue(report.read().contains("e:error " + id + "\n"));

        report.setCollectRecords(false);
        // Turning collection off is expected to empty the records.
        assertEquals(0, report.size());
    }

    @Test
    public void getRecordsBounds() {
        BugReport report = BugReport.getInstance();
        report.setCollectRecords(true);
        // With no records, a range past the end is expected to give an empty list and not throw.
        assertEquals(new ArrayList<String>(), report.getRecords(0, 10));
        for (String record : new String[]{"a", "b", "c"}) {
            report.report(record);
        }
        // The second argument behaves as a count here: starting at index 1, one record, "b".
        assertEquals(Arrays.asList("b"), report.getRecords(1, 1));
        assertEquals(Arrays.asList("a", "b", "c"), report.getRecords(0, report.size()));
    }
}
