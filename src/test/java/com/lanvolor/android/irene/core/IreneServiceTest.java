/*
 * Drives IreneService through Robolectric with its start actions and checks the SpyApp singleton
 * that the service brings up. The tests look at which managers end up initialized, at the
 * foreground notification and its channel, and at whether a time-zone correction rebuilds the
 * shared date formats. SpyApp state outlives a test, so tearDown passes it through
 * StandIns.resetSpyApp after each one.
 */
package com.lanvolor.android.irene.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanvolor.android.irene.R;
import com.lanvolor.android.irene.StandIns;
import com.lanvolor.android.irene.base.IreneManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class IreneServiceTest {
    @After
    public void tearDown() throws Exception {
        // SpyApp is reached through static getInstance and isAlive. Without this reset, one test's
        // live instance and initialized managers would carry into the next test.
        StandIns.resetSpyApp();
    }

    @Test
    public void userStartInitializesEveryManagerAndPostsTheForegroundNotification() {
        Context context = RuntimeEnvironment.getApplication();
        // startCommand(0, 1) runs onStartCommand with the user-start intent given to buildService,
        // and that is what brings SpyApp up. The next test shows that create followed by a null
        // intent does not.
        IreneService service = Robolectric.buildService(IreneService.class,
                new Intent(IreneService.USER_START_SERVICE)).create().startCommand(0, 1).get();

        SpyApp app = SpyApp.getInstance();
        assertTrue(SpyApp.isAlive());
        // The seven managers are listed by hand. The simple class name is the assertion message,
        // so a failure names the manager that stayed uninitialized.
        for (IreneManager manager : new IreneManager[]{app.remoteManager, app.icefieldClient, app.ticketManager,
                app.analyticsManager, app.powerManager, app.deviceManager, app.dateTimeSettings}) {
            assertTrue(manager.getClass().getSimpleName(), manager.isInitialized());
        }
        // The service must have gone to the foreground with a notification on the
        // R.string.channel_id channel. That channel must also be registered with the
        // NotificationManager.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(context.getString(R.string.channel_id), notification.getChannelId());
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        assertNotNull(notificationManager.getNotificationChannel(context.getString(R.string.channel_id)));
    }

    @Test
    public void startingActionsInitializeOnceAndANullIntentDoesNothing() throws Exception {
        IreneService service = Robolectric.buildService(IreneService.class).create().get();
        // A null intent must not bring SpyApp up; the first real action, ALARM here, does.
        service.onStartCommand(null, 0, 1);
        assertFalse(SpyApp.isAlive());

        service.onStartCommand(new Intent(IreneService.ALARM), 0, 2);
        SpyApp app = SpyApp.getInstance();
        assertTrue(SpyApp.isAlive());
        // The later actions, including one the service does not know, must reuse the instance that
        // ALARM made instead of initializing again. None of them may open an activity.
        service.onStartCommand(new Intent(IreneService.IFP_SETTINGS_CHANGE), 0, 3);
        service.onStartCommand(new Intent(IreneService.USER_START_SERVICE), 0, 4);
        service.onStartCommand(new Intent("org.example.UNKNOWN"), 0, 5);
        assertSame(app, SpyApp.getInstance());
        assertTrue(SpyApp.isAlive());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void timeCorrectionMakesEveryDateFormatFollowTheNewZone() {
        // TimeZone.setDefault changes JVM-wide state, so the original zone is kept here and
        // restored in finally for the tests that run afterwards.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // Drops formats cached under an earlier zone, so the ones fetched below are built in
            // Tokyo.
            SpyApp.invalidateDateFormats();
            IreneService service = Robolectric.buildService(IreneService.class).create().get();
            service.onStartCommand(new Intent(IreneService.USER_START_SERVICE), 0, 1);
            // These are captured before the correction, so their zone can be compared with the
            // formats fetched after it.
            SimpleDateFormat[] formats = {SpyApp.friendlyDateFormat(), SpyApp.friendlyTimeFormat(),
                    SpyApp.localDateFormat(), SpyApp.localTimeFormat(), SpyApp.localTime12Format(),
                    SpyApp.globalDateFormat(), SpyApp.globalTimeFormat()};

            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // TIME_CORRECTION must rebuild every format in the new default zone. Each format
            // fetched after it must report America/New_York, and its pattern serves as the failure
            // message.
            service.onStartCommand(new Intent(IreneService.TIME_CORRECTION), 0, 2);
            for (SimpleDateFormat format : new SimpleDateFormat[]{SpyApp.friendlyDateFormat(), SpyApp.friendlyTimeFormat(),
                    SpyApp.localDateFormat(), SpyApp.localTimeFormat(), SpyApp.localTime12Format(),
                    SpyApp.globalDateFormat(), SpyApp.globalTimeFormat()}) {
                assertEquals(format.toPattern(), "America/New_York", format.getTimeZone().getID());
            }
            // The localTimeFormat captured earlier still reads Asia/Tokyo. The correction hands
            // out new format objects rather than changing the zone of the old ones, so code that
            // holds a format across a correction keeps the old zone.
            assertEquals("Asia/Tokyo", formats[3].getTimeZone().getID());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
