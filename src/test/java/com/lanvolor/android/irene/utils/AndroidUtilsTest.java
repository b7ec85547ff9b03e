/*
 * Robolectric tests of AndroidUtils' package install, uninstall, broadcast, foreground service
 * start and external storage listing. The RecordingSession shadow collects the bytes that
 * installPackage and InstallingAsyncTask write into a static buffer, and it records whether commit
 * came before close. apk() resets that buffer and writes a temp file of seeded random bytes, so an
 * install test can compare the buffer with mBytes. installed() reads the first recorded broadcast
 * and checks its action. tearDown removes the temp APK and anything made under /mnt/usb.
 */
package com.lanvolor.android.irene.utils;

import static com.lanvolor.android.irene.StandIns.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Environment;

import com.lanvolor.android.irene.core.IreneService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidUtilsTest.RecordingSession.class)
public class AndroidUtilsTest {
    // Robolectric's session drops what is written; this one keeps it
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, so a test can read it after the session object is gone and it holds writes from
         * every session; apk() is the only place that resets it.
         */
        static final ByteArrayOutputStream sWritten = new ByteArrayOutputStream();
        /**
         * Static and not reset between tests here, so it holds the outcome of the last commit in
         * the JVM.
         */
        static boolean sCommittedOpen;
        /**
         * Per shadow instance: one session's close does not affect what another session's commit
         * records.
         */
        private boolean mClosed;

        @Implementation
        @Override
        protected void close() {
            mClosed = true;
            super.close();
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // If close ran before commit on this session, this becomes false; the task test
            // expects true.
            sCommittedOpen = !mClosed;
            super.commit(statusReceiver);
        }

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            // Bulk writes go into sWritten and not to the wrapped stream. FilterOutputStream sends
            // write(byte[]) through this method too, but a single-byte write(int) reaches the
            // wrapped stream and is not recorded.
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                @Override
                public void write(byte[] b, int off, int len) {
                    sWritten.write(b, off, len);
                }
            };
        }
    }

    private static final String PKG = "com.example.app";
    /**
     * Entries made under /mnt/usb: "file" as a plain file and the rest as folders, with "off"
     * marked unmounted. tearDown deletes them in this order and then the folder itself.
     */
    private static final String[] USB = {"stick", "off", ".hidden", "file"};
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Filled by apk() from Random(1), so every run installs the same 100000 bytes.
     */
    private final byte[] mBytes = new byte[100000];
    private File mApk;
    private File mUsb;

    @After
    public void tearDown() {
        // Null when the test never called apk().
        if (mApk != null) {
            mApk.delete();
        }
        // Runs USB.length + 1 times: indices 0 to 3 delete the children and index 4 deletes mUsb,
        // which File.delete removes only once it is empty. mUsb is non-null only when the test
        // created /mnt/usb itself.
        for (int i = 0; mUsb != null && i <= USB.length; i++) {
            (i < USB.length ? new File(mUsb, USB[i]) : mUsb).delete();
        }
    }

    private File apk() throws IOException {
        // Cleared before each install so the buffer holds only this test's writes.
        RecordingSession.sWritten.reset();
        new Random(1).nextBytes(mBytes);
        mApk = File.createTempFile("irene", ".apk");
        return Files.write(mApk.toPath(), mBytes).toFile();
    }

    private Intent installed() {
        // The first broadcast; this throws IndexOutOfBoundsException if none was sent, so callers
        // call it only once a broadcast is expected.
        Intent done = shadowOf(mApp).getBroadcastIntents().get(0);
        assertEquals(AndroidUtils.ACTION_INSTALL_COMPLETE, done.getAction());
        return done;
    }

    @Test
    public void installPackageCommitsTheFileToASession() throws Exception {
        assertTrue(AndroidUtils.installPackage(mApp, "file://" + apk(), PKG, "token-1"));
        assertArrayEquals(mBytes, RecordingSession.sWritten.toByteArray());
        assertEquals("token-1", installed().getStringExtra("tokenId"));
        assertEquals("package:com.example.app", installed().getDataString());

        // A missing file is expected to give false and add no second broadcast.
        assertFalse(AndroidUtils.installPackage(mApp, "file:///no/such.apk", PKG, "token-2"));
        assertEquals(1, shadowOf(mApp).getBroadcastIntents().size());
    }

    @Test
    public void installingTaskCommitsTheFileToASession() throws Exception {
        new AndroidUtils.InstallingAsyncTask(mApp, apk(), PKG).execute();
        // The task finishes off the calling thread, so the test waits until some broadcast is
        // recorded before it checks the bytes.
        await(() -> !shadowOf(mApp).getBroadcastIntents().isEmpty());
        assertArrayEquals(mBytes, RecordingSession.sWritten.toByteArray());
        assertEquals(PKG, installed().getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME));
        // The task must commit while its session is still open.
        assertTrue(RecordingSession.sCommittedOpen);
    }

    @Test
    public void uninstallPackageAsksOnlyForAnInstalledPackage() {
        ShadowPackageInstaller installer = shadowOf(mApp.getPackageManager().getPackageInstaller());
        AndroidUtils.uninstallPackage(mApp, PKG);
        // Null means no uninstall request reached the installer, because PKG is not yet known to
        // the package manager.
        assertNull(installer.getLastUninstalledStatusReceiver(PKG));

        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        // Registers PKG with the shadow package manager so it counts as installed for the second
        // uninstall.
        shadowOf(mApp.getPackageManager()).installPackage(info);
        AndroidUtils.uninstallPackage(mApp, PKG);
        assertNotNull(installer.getLastUninstalledStatusReceiver(PKG));
    }

    @Test
    public void sendBroadcastSendsOneExplicitCopyPerReceiver() {
        ComponentName one = new ComponentName("com.example.one", "com.example.one.Receiver");
        ComponentName two = new ComponentName("com.example.two", "com.example.two.Receiver");
        for (ComponentName receiver : new ComponentName[]{one, two}) {
            shadowOf(mApp.getPackageManager()).addReceiverIfNotPresent(receiver);
            shadowOf(mApp.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter("PING"));
        }
        Intent intent = new Intent("PING");
        // "PING" matches both receivers and "NOBODY" matches none. The test expects exactly two
        // explicit copies, in registration order, and nothing for "NOBODY".
        AndroidUtils.sendBroadcast(mApp, intent);
        AndroidUtils.sendBroadcast(mApp, new Intent("NOBODY"));

        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals(one, sent.get(0).getComponent());
        assertEquals(two, sent.get(1).getComponent());
        // The caller's intent must stay implicit, so sendBroadcast has to address copies and not
        // set the component on the intent it was given.
        assertNull(intent.getComponent());
    }

    @Test
    public void startServiceStartsAForegroundService() {
        List<Intent> foreground = new ArrayList<>();
        // Records each foreground start and still delegates to the application, so Robolectric
        // also sees the started service.
        ContextWrapper context = new ContextWrapper(mApp) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                foreground.add(service);
                return super.startForegroundService(service);
            }
        };
        Intent intent = new Intent(mApp, IreneService.class);
        // Expects a component back, one foreground start with this very intent, and the same
        // intent queued as the next started service.
        assertNotNull(AndroidUtils.startService(context, intent));
        assertEquals(Arrays.asList(intent), foreground);
        assertEquals(intent, shadowOf(mApp).getNextStartedService());
    }

    // Robolectric's storage state is null unless set. /mnt/usb is made here if missing and possible
    @Test
    public void externalStoragesAreTheMountedFolders() throws IOException {
        File usb = new File("/mnt/usb");
        // Both other roots are marked unmounted, so only entries under /mnt/usb can appear in the
        // result.
        ShadowEnvironment.setExternalStorageState(new File("/mnt/usb_storage"), Environment.MEDIA_UNMOUNTED);
        ShadowEnvironment.setExternalStorageState(new File("/storage"), Environment.MEDIA_UNMOUNTED);
        // If /mnt/usb already exists or cannot be created, the test leaves it untouched and checks
        // only that an unmounted /mnt/usb gives an empty array.
        if (usb.exists() || !usb.mkdir()) {
            ShadowEnvironment.setExternalStorageState(usb, Environment.MEDIA_UNMOUNTED);
            assertArrayEquals(new File[0], AndroidUtils.getIFPExternalStorages());
            return;
        }
        // Set only after this test created the folder, so tearDown never deletes a folder that
        // existed before.
        mUsb = usb;
        for (String name : USB) {
            File file = new File(usb, name);
            // The folder is new, so a false result here means the entry could not be made.
            assertTrue(name.equals("file") ? file.createNewFile() : file.mkdir());
            ShadowEnvironment.setExternalStorageState(file,
                    name.equals("off") ? Environment.MEDIA_UNMOUNTED : Environment.MEDIA_MOUNTED);
        }
        // Of the four entries only "stick" is expected: "off" is unmounted, ".hidden" is dropped
        // even though it is mounted, and "file" is not a folder.
        assertArrayEquals(new File[]{new File(usb, "stick")}, AndroidUtils.getIFPExternalStorages());
    }
}
