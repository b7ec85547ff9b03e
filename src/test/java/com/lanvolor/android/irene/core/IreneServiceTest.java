package com.lanvolor.android.irene.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanvolor.android.irene.R;
import com.lanvolor.android.irene.base.IreneManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IreneServiceTest {
    @After
    public void tearDown() {
        SpyApp.getInstance().finish();
    }

    @Test
    public void userStartInitializesEveryManagerAndPostsTheForegroundNotification() {
        Context context = RuntimeEnvironment.getApplication();
        IreneService service = Robolectric.buildService(IreneService.class,
                new Intent(IreneService.USER_START_SERVICE)).create().startCommand(0, 1).get();

        SpyApp app = SpyApp.getInstance();
        assertTrue(SpyApp.isAlive());
        for (IreneManager manager : new IreneManager[]{app.remoteManager, app.icefieldClient, app.ticketManager,
                app.analyticsManager, app.powerManager, app.deviceManager, app.dateTimeSettings}) {
            assertTrue(manager.getClass().getSimpleName(), manager.isInitialized());
        }
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(context.getString(R.string.channel_id), notification.getChannelId());
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        assertNotNull(notificationManager.getNotificationChannel(context.getString(R.string.channel_id)));
    }
}
