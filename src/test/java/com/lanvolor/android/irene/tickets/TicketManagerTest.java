package com.lanvolor.android.irene.tickets;

import static com.lanvolor.android.irene.StandIns.await;
import static com.lanvolor.android.irene.StandIns.createService;
import static com.lanvolor.android.irene.StandIns.pass;
import static com.lanvolor.android.irene.StandIns.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.RecoverySystem;

import com.lanvolor.android.irene.R;
import com.lanvolor.android.irene.StandIns;
import com.lanvolor.android.irene.core.IreneService;
import com.lanvolor.android.irene.core.SpyApp;
import com.lanvolor.android.irene.remote.RemoteManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.stream.Collectors;

/**
 * Firmware-upgrade tickets from the server stand-in, run through TicketManager at the agent's
 * start. The panel's firmware is version 100 (the vendor stand-in's default).
 */
@RunWith(RobolectricTestRunner.class)
public class TicketManagerTest {
    /**
     * The image that every offer points the server at; ticket runs that are not refused earlier
     * fetch it as "update_signed.zip".
     */
    private static final File IMAGE = new File("stubs/server/firmware/update_signed.zip").getAbsoluteFile();

    private StandIns.Server mServer;
    private IreneService mService;

    @After
    public void tearDown() throws Exception {
        StandIns.resetSpyApp();
        mServer.close();
    }

    /**
     * A bound panel whose server offers the given OTA images and holds the given open tickets
     * (data objects), then a reboot: the agent fetches its tickets at the start.
     */
    private void bootBound(JSONObject offer, String... tickets) throws Exception {
        // RecoveryLoader's partition (see README: /cache stands in for the panel's)
        File cache = new File("/cache");
        // Gives /cache 1<<20 total and free blocks, with available blocks set to the real usable
        // space counted in 4096-byte blocks and capped at 1<<30 to fit the int; 8 GiB usable gives
        // 2,097,152 blocks.
        ShadowStatFs.registerStats(cache, 1 << 20, 1 << 20, (int) Math.min(cache.getUsableSpace() / 4096, 1 << 30));
        // The offer object passed in gets its "file" entry added here, and the server starts with
        // no tickets.
        mServer = new StandIns.Server(StandIns.seed(new JSONObject().put("tickets", new JSONArray())
                .put("offers", new JSONArray().put(offer.put("file", IMAGE.getPath())))));
        mService = createService();
        start(mService, IreneService.USER_START_SERVICE);
        StandIns.bind(mServer);
        RemoteManager remote = SpyApp.getInstance().remoteManager;
        // The server numbers tickets tk-1, tk-2 and so on in the order they are added; waiting for
        // each one keeps that numbering in step with the argument order.
        for (int i = 0; i < tickets.length; i++) {
            mServer.command("ticket " + tickets[i]);
            String added = "ticket tk-" + (i + 1) + " for " + remote.getDevice().getId();
            await(() -> mServer.printed(added));
        }
        // A shutdown followed by a boot makes the agent fetch its tickets, as a reboot would.
        start(mService, IreneService.SHUTDOWN);
        start(mService, IreneService.BOOT_UP);
    }

    /**
     * Waits for a report on the ticket and returns the text after the prefix, such as "s=1
     * m=\"...\"" from "updateTicketProbes -> [0] tk-1 s=1 m=\"...\"". The tests read s=0 as done,
     * s=1 as failed and s=2 as cancelled.
     */
    private String probe(String ticketId) throws InterruptedException {
        String prefix = "updateTicketProbes -> [0] " + ticketId + " ";
        await(() -> mServer.output.stream().anyMatch(line -> line.startsWith(prefix)));
        return mServer.output.stream().filter(line -> line.startsWith(prefix)).collect(Collectors.joining("\n"))
                .substring(prefix.length());
    }

    /**
     * The countdown is taken to be the newest dialog on screen.
     */
    private AlertDialog countdown() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Builds a ticket's data: the proposed version, plus the uri unless it is null; "${base}" is
     * passed on unchanged.
     */
    private static String ticket(String uri, String version) throws Exception {
        JSONObject data = new JSONObject().put("version", version);
        return (uri == null ? data : data.put("uri", uri)).toString();
    }

    @Test
    public void anUpgradeIsOfferedDownloadedCheckedAndReportedWhereRecoveryRejectsIt() throws Exception {
        // The server offers 101 and the panel runs 100, so an upgrade is proposed.
        bootBound(new JSONObject().put("ver", 101), ticket("${base}/ota", "101"));

        AlertDialog countdown = countdown();
        assertTrue(org.robolectric.Shadows.shadowOf(countdown).getMessage().toString().contains("101"));
        countdown.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // the image passes its MD5; Robolectric's RecoverySystem finds no signature in the text file
        assertEquals("s=1 m=\"Verify package failed\"", probe("tk-1"));
        // The image was fetched from the server, yet the downloaded copy is gone after the
        // failure.
        assertTrue(mServer.printed("ota image update_signed.zip"));
        assertFalse(new File("/cache/ota_irene/update_signed.zip").exists());
    }

    /**
     * A recovery that accepts every image; installing only records the file, as the reboot is not run.
     */
    @Implements(RecoverySystem.class)
    public static class AcceptingRecovery {
        /**
         * Set by installPackage, so the test can see which file recovery was given.
         */
        static File sInstalled;

        @Implementation
        protected static void verifyPackage(File file, RecoverySystem.ProgressListener listener, File keys) {
        }

        @Implementation
        protected static void installPackage(Context context, File file) {
            sInstalled = file;
        }
    }

    @Test
    @Config(shadows = AcceptingRecovery.class)
    public void theImageHandedToRecoverySurvivesTheShutdown() throws Exception {
        bootBound(new JSONObject().put("ver", 101), ticket("${base}/ota", "101"));
        countdown().getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> AcceptingRecovery.sInstalled != null);

        start(mService, IreneService.SHUTDOWN);
        assertTrue(AcceptingRecovery.sInstalled.exists());
        // Deleting the image leaves no file in /cache for later runs.
        assertTrue(AcceptingRecovery.sInstalled.delete());
    }

    /**
     * A recovery whose signature check lasts until it is interrupted.
     */
    @Implements(RecoverySystem.class)
    public static class SlowRecovery {
        @Implementation
        protected static void verifyPackage(File file, RecoverySystem.ProgressListener listener, File keys) {
            try {
                // Sleeps until the test aborts the check; the catch restores the interrupt flag.
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    @Config(shadows = SlowRecovery.class)
    public void abortingTheSignatureCheckFails() throws Exception {
        bootBound(new JSONObject().put("ver", 101), ticket("${base}/ota", "101"));
        countdown().getButton(Dialog.BUTTON_POSITIVE).performClick();
        String verifying = RuntimeEnvironment.getApplication().getString(R.string.verifying_firmware_message);
        // Waits until the dialog shows the verifying message, so the abort lands during the check.
        await(() -> verifying.equals(org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog())
                .getMessage().toString()));

        // The negative button on the dialog that is showing aborts the running check.
        countdown().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertEquals("s=1 m=\"Verify package was cancelled\"", probe("tk-1"));
    }

    /**
     * A recovery that accepts every image and cannot take it.
     */
    @Implements(RecoverySystem.class)
    public static class FailingRecovery {
        @Implementation
        protected static void verifyPackage(File file, RecoverySystem.ProgressListener listener, File keys) {
        }

        @Implementation
        protected static void installPackage(Context context, File file) throws IOException {
            throw new IOException("no room in /cache/recovery");
        }
    }

    @Test
    @Config(shadows = FailingRecovery.class)
    public void anImageThatRecoveryCannotTakeFails() throws Exception {
        bootBound(new JSONObject().put("ver", 101), ticket("${base}/ota", "101"));
        countdown().getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("s=1 m=\"Install package failed\"", probe("tk-1"));
    }

    @Test
    public void aFirmwareVersionThatIsNoNumberIsStillOfferedTheUpgrade() throws Exception {
        // Firmware info whose version part is not a number; the finally block clears it so other
        // tests see the default again.
        System.setProperty("prima.systemInfo.0", "IFP0000001" + "R1.0");
        try {
            bootBound(new JSONObject().put("ver", 101), ticket("${base}/ota", "101"));
            assertTrue(org.robolectric.Shadows.shadowOf(countdown()).getMessage().toString().contains("101"));
        } finally {
            System.clearProperty("prima.systemInfo.0");
        }
    }

    @Test
    public void cancelAtTheCountdownIsReportedCancelled() throws Exception {
        bootBound(new JSONObject().put("ver", 101), ticket("${base}/ota", "101"));

        countdown().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertTrue(probe("tk-1").startsWith("s=2 "));
        assertFalse(mServer.printed("ota image update_signed.zip"));
    }

    @Test
    public void anImageWhoseMd5DiffersFails() throws Exception {
        // The offer declares an MD5 that the image does not match, so the download is refused
        // after fetching.
        bootBound(new JSONObject().put("ver", 101).put("md5", "00000000000000000000000000000000"),
                ticket("${base}/ota", "101"));

        countdown().getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("s=1 m=\"Download recovery image failed:MD5Failed\"", probe("tk-1"));
    }

    @Test
    public void anOtaErrorFails() throws Exception {
        // The offer carries error 7, so the ticket fails before any countdown, and its message
        // includes the number.
        bootBound(new JSONObject().put("ver", 101).put("err", 7), ticket("${base}/ota", "101"));

        assertEquals("s=1 m=\"No suitable upgrades on ota. Error#7\"", probe("tk-1"));
    }

    @Test
    public void failuresBeforeTheDownloadAndAMatchedVersion() throws Exception {
        // the server offers nothing newer than the panel's 100
        bootBound(new JSONObject().put("ver", 100),
                ticket("${base}/ota", "102"), ticket("${base}/ota", "99"), ticket(null, "101"),
                ticket("${base}/ota", "100"));

        assertEquals("s=1 m=\"No suitable upgrades on ota\"", probe("tk-1"));
        assertEquals("s=1 m=\"Current version number is newer or equal than proposed\"", probe("tk-2"));
        assertTrue(probe("tk-3").startsWith("s=1 "));
        assertTrue(probe("tk-4").startsWith("s=0 "));
    }

    @Test
    public void closedAndRunningTicketsAreNotStartedAgain() throws Exception {
        // tk-1 proposes 100, which the panel already runs, so it closes at once; tk-2 proposes 101
        // and stops at the countdown.
        bootBound(new JSONObject().put("ver", 101), ticket("${base}/ota", "100"), ticket("${base}/ota", "101"));
        probe("tk-1");
        countdown();

        // the timer's next fetch while tk-2 waits at its countdown; tk-1 is closed
        Method requestTickets = TicketManager.class.getDeclaredMethod("requestTickets");
        requestTickets.setAccessible(true);
        requestTickets.invoke(SpyApp.getInstance().ticketManager);
        // Two listTickets lines appear: one for the fetch at boot and one for this fetch.
        await(() -> mServer.output.stream().filter(line -> line.startsWith("listTickets")).count() == 2);
        // 500 ms gives a ticket that was started again time to show up in the output.
        pass(500);
        // Still only tk-1's report and a single OTA query: the closed tk-1 and the waiting tk-2
        // were not started again.
        assertEquals(1, mServer.output.stream().filter(line -> line.startsWith("updateTicketProbes")).count());
        assertEquals(1, mServer.output.stream().filter(line -> line.startsWith("ota upgrade")).count());
    }
}
