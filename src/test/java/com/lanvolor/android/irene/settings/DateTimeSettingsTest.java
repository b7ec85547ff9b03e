package com.lanvolor.android.irene.settings;

import static com.lanvolor.android.irene.StandIns.await;
import static com.lanvolor.android.irene.StandIns.createService;
import static com.lanvolor.android.irene.StandIns.start;
import static com.lanvolor.android.irene.StandIns.syncNow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;
import android.widget.Switch;

import com.lanvolor.android.irene.MainActivity;
import com.lanvolor.android.irene.R;
import com.lanvolor.android.irene.StandIns;
import com.lanvolor.android.irene.core.IreneService;
import com.lanvolor.android.irene.core.SpyApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * The auto date/time switch, the system setting and the server's "dateTime.autoSync" (the seed
 * holds "true").
 */
@RunWith(RobolectricTestRunner.class)
public class DateTimeSettingsTest {
    private StandIns.Server mServer;
    private DateTimeSettings mSettings;

    @Before
    public void setUp() throws Exception {
        mServer = new StandIns.Server();
        // The service has to be running before bind, because bind goes through the agent's own
        // RemoteManager.
        start(createService(), IreneService.USER_START_SERVICE);
        StandIns.bind(mServer);
        mSettings = SpyApp.getInstance().dateTimeSettings;
    }

    @After
    public void tearDown() throws Exception {
        // Resets the singleton so the next test gets a fresh DateTimeSettings.
        StandIns.resetSpyApp();
        mServer.close();
    }

    private static int systemAutoTime() {
        // Returns -1 when AUTO_TIME was never set, which keeps that case apart from both 0 and 1.
        return Settings.Global.getInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, -1);
    }

    /**
     * Reads the hash that DateTimeSettings stores under "<property>.hash" in preferences named
     * after its class; it is "" before the first sync.
     */
    private static String syncedHash() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(DateTimeSettings.class.getName(), 0)
                .getString(DateTimeSettings.autoSync_property + ".hash", "");
    }

    @Test
    public void theSwitchTheSystemAndTheServerFollowEachOther() throws Exception {
        // The system starts with automatic time off while the server's seed holds true, so the
        // first sync has to settle a conflict.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        Switch autoTime = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.autoSyncTimeSwitch);
        syncNow(mSettings);
        // The server rejects the panel's 0 and its own true is taken, which checks the switch and
        // writes 1 to the system.
        await(() -> mServer.printed("syncSetting -> 0 Rejected dateTime.autoSync") && autoTime.isChecked());
        assertEquals(1, systemAutoTime());

        // The hash is saved before the click so the test can see that it changes once the server's
        // answer is stored.
        String hash = syncedHash();
        autoTime.performClick();
        // The click writes the system setting at once, without waiting for the server.
        assertEquals(0, systemAutoTime());
        // the answer is taken too: a later sync sends the hash of this value
        await(() -> mServer.printed("syncSetting -> 0 Updated dateTime.autoSync") && !hash.equals(syncedHash()));

        // A change made on the server only reaches the panel at the next sync.
        mServer.command("setting dateTime.autoSync true");
        await(() -> mServer.printed("setting dateTime.autoSync changed"));
        syncNow(mSettings);
        await(autoTime::isChecked);
        assertEquals(1, systemAutoTime());
    }

    /**
     * A system that refuses every write and has automatic time on.
     */
    @Implements(Settings.Global.class)
    public static class RefusingSettings extends ShadowSettings.ShadowGlobal {
        /**
         * Every write is refused, so the panel can never change the system value.
         */
        @Implementation
        protected static boolean putInt(ContentResolver resolver, String name, int value) {
            return false;
        }

        @Implementation
        protected static int getInt(ContentResolver resolver, String name) {
            // Every read returns 1, so automatic time always reads as on.
            return 1;
        }
    }

    @Test
    @Config(shadows = RefusingSettings.class)
    public void aRefusedSystemWriteLeavesTheSwitchAsTheSystemIs() throws Exception {
        Switch autoTime = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.autoSyncTimeSwitch);
        // The switch starts out showing the system's value.
        assertTrue(autoTime.isChecked());

        // The server asks for false, which the panel cannot write.
        mServer.command("setting dateTime.autoSync false");
        await(() -> mServer.printed("setting dateTime.autoSync changed"));
        syncNow(mSettings);
        await(() -> mServer.printed("syncSetting -> 0 Rejected dateTime.autoSync"));
        // the value from the server could not be written: the system's value goes back to the server
        await(() -> mServer.printed("syncSetting -> 0 Updated dateTime.autoSync"));
        assertTrue(autoTime.isChecked());
        assertTrue(mSettings.getAutoDateTime());

        // The click tries to write 0, which is refused; after 100 ms the switch still shows the
        // system's 1.
        autoTime.performClick();
        StandIns.pass(100);
        assertTrue(autoTime.isChecked());
    }
}
