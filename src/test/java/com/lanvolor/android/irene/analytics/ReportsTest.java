/*
 * Each test starts the server with the default seed, creates IreneService and starts it as the
 * user would, then tears down SpyApp and the server. The tests run the managers' timers by hand
 * through reflection and count exact lines the server prints for each call and result code.
 */
package com.lanvolor.android.irene.analytics;

import static com.lanvolor.android.irene.StandIns.await;
import static com.lanvolor.android.irene.StandIns.createService;
import static com.lanvolor.android.irene.StandIns.pass;
import static com.lanvolor.android.irene.StandIns.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lanvolor.android.irene.StandIns;
import com.lanvolor.android.irene.base.IreneManager;
import com.lanvolor.android.irene.broadcast.UpdateReceiver;
import com.lanvolor.android.irene.core.IreneService;
import com.lanvolor.android.irene.core.SpyApp;
import com.android.volley.VolleyError;
import com.lanvolor.android.irene.remote.RemoteListener;
import com.lanvolor.android.irene.remote.RemoteManager;
import com.lanvolor.android.irene.remote.ServiceResponse;
import com.lanvolor.android.irene.utils.FloatingTimer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The periodic device data and statistics, and the package broadcasts that send the statistics
 * at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private StandIns.Server mServer;
    private IreneService mService;

    @Before
    public void setUp() throws Exception {
        mServer = new StandIns.Server();
        mService = createService();
        start(mService, IreneService.USER_START_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        StandIns.resetSpyApp();
        mServer.close();
    }

    /**
     * What the manager's timer runs every period.
     */
    private static void tick(IreneManager manager) throws Exception {
        // Reads the private timer by name and runs its task at once instead of waiting a period.
        Field timer = manager.getClass().getDeclaredField("mTimer");
        timer.setAccessible(true);
        ((FloatingTimer) timer.get(manager)).runNow();
    }

    private long count(String line) {
        // Counts exact lines, such as "updateDevice -> 0", printed so far.
        return mServer.output.stream().filter(line::equals).count();
    }

    @Test
    public void reportsGoWhileBoundAndAnUnauthenticatedAnswerDropsTheBinding() throws Exception {
        SpyApp app = SpyApp.getInstance();
        tick(app.deviceManager);
        tick(app.analyticsManager);
        // Before binding, 300 ms of network time must bring no request to the server.
        pass(300);
        assertTrue(mServer.output.isEmpty());

        StandIns.bind(mServer);
        tick(app.deviceManager);
        tick(app.analyticsManager);
        await(() -> count("updateDevice -> 0") == 1 && count("reportState -> 0") == 1);
        // Without this wait the next steps could run before the agent handles the answers.
        pass(300); // the answers reach the agent after the server prints them

        // the panel is recovered from elsewhere: the server drops this agent's device session
        RemoteManager other = new RemoteManager();
        // A second RemoteManager with the same token recovers the same device.
        other.init(RuntimeEnvironment.getApplication());
        other.login("usb-key-token-1", mServer.uri());
        other.bindDevice(RemoteManager.BindMode.Recover, new RemoteListener() {
            @Override
            public void onResponse(ServiceResponse response) {
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
        // Two bind lines for this device id: one from bind, one from the recovery.
        await(() -> count("bindDevice -> 0 " + app.remoteManager.getDevice().getId()) == 2);
        other.finish();
        // The next device update is answered with code 2, after which the agent drops its binding
        // and the device no longer counts as valid.
        tick(app.deviceManager);
        await(() -> !app.remoteManager.isBound());
        assertEquals(1, count("updateDevice -> 2"));
        assertFalse(app.remoteManager.getDevice().isValid());
    }

    @Test
    public void aPackageBroadcastSendsTheStatisticsAtOnce() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        StandIns.bind(mServer);

        // Robolectric does not match the manifest filter's data scheme: the receiver gets it directly
        new UpdateReceiver().onReceive(context,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", "org.example.viewer", null)));
        // The receiver relays the broadcast as a PACKAGE_UPDATED service start carrying the
        // package name; the test delivers it with start id 2, as setUp used 1.
        Intent relayed = shadowOf(context).getNextStartedService();
        assertEquals(IreneService.PACKAGE_UPDATED, relayed.getAction());
        assertEquals("org.example.viewer", relayed.getStringExtra("package"));
        mService.onStartCommand(relayed, 0, 2);
        await(() -> count("reportState -> 0") == 1);
        // This one carries no data URI, so it is sent normally and the idle below delivers it; the
        // relayed package is the app's own.
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        relayed = shadowOf(context).getNextStartedService();
        assertEquals(context.getPackageName(), relayed.getStringExtra("package"));
        mService.onStartCommand(relayed, 0, 3);
        await(() -> count("reportState -> 0") == 2);
    }
}
