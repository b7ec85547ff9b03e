package com.lanvolor.android.irene.settings;

import static com.lanvolor.android.irene.StandIns.await;
import static com.lanvolor.android.irene.StandIns.createService;
import static com.lanvolor.android.irene.StandIns.start;
import static org.junit.Assert.assertEquals;

import com.lanvolor.android.irene.StandIns;
import com.lanvolor.android.irene.core.IreneService;
import com.lanvolor.android.irene.core.SpyApp;
import com.lanvolor.android.irene.remote.RemoteManager;
import com.lanvolor.android.irene.remote.ServiceResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The sync rules between one setting on the panel and on the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingEntityTest {
    private StandIns.Server mServer;
    private SyncSettingEntity mEntity;

    @After
    public void tearDown() throws Exception {
        mEntity.close();
        StandIns.resetSpyApp();
        mServer.close();
    }

    /**
     * Syncs, waits for the expected server line, lets 100 ms pass, then clears the output so the
     * next wait cannot match an earlier line.
     */
    private void syncAndSee(String line) throws InterruptedException {
        mEntity.sync();
        await(() -> mServer.printed(line));
        StandIns.pass(100);
        mServer.output.clear();
    }

    @Test
    public void createdUnchangedUpdatedAndTheServersChangeTaken() throws Exception {
        mServer = new StandIns.Server();
        start(createService(), IreneService.USER_START_SERVICE);
        StandIns.bind(mServer);
        // The setting starts at "false".
        mEntity = new SyncSettingEntity(RuntimeEnvironment.getApplication(), "test", "test.flag", "false");
        ArrayList<String> changed = new ArrayList<>();
        mEntity.addListener(changed::add);

        // The first sync creates the setting on the server, and the second finds nothing to
        // change.
        syncAndSee("syncSetting -> 0 Created test.flag");
        syncAndSee("syncSetting -> 0 Unchanged test.flag");
        // A local set is sent to the server without a sync call, and it does not notify the
        // listeners: changed stays empty.
        mEntity.setBooleanValue(true);
        await(() -> mServer.printed("syncSetting -> 0 Updated test.flag"));
        assertEquals(0, changed.size());

        mServer.command("setting test.flag false");
        await(() -> mServer.printed("setting test.flag changed"));
        // The server's false rejects the panel's true and is taken: the value becomes "false" and
        // the listener receives the setting's name once.
        syncAndSee("syncSetting -> 0 Rejected test.flag");
        assertEquals("false", mEntity.getValue());
        assertEquals("[test.flag]", changed.toString());
        // After the server's value is taken the two sides agree again.
        syncAndSee("syncSetting -> 0 Unchanged test.flag");

        ServiceResult[] listed = new ServiceResult[1];
        SpyApp.getInstance().remoteManager.listSettings(new com.lanvolor.android.irene.remote.RemoteListener() {
            @Override
            public void onResponse(com.lanvolor.android.irene.remote.ServiceResponse response) {
                listed[0] = (ServiceResult) response.data;
            }

            @Override
            public void onError(com.android.volley.VolleyError error) {
                throw new AssertionError(error);
            }
        });
        await(() -> listed[0] != null);
        assertEquals(RemoteManager.StatusCode.Ok, listed[0].status);
        // Each item carries its name under "n" and its value under "v"; sorting the "n=v" strings
        // gives a fixed order to compare.
        JSONArray items = ((JSONObject) listed[0].result).getJSONArray("items");
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            names.add(items.getJSONObject(i).getString("n") + "=" + items.getJSONObject(i).getString("v"));
        }
        names.sort(null);
        // The expected power.plans value is read from the seed file, so the test follows that file
        // when it changes.
        assertEquals("[dateTime.autoSync=true, power.plans=" + new JSONObject(new String(java.nio.file.Files.readAllBytes(
                new java.io.File("stubs/server/seed.json").toPath()))).getJSONObject("settings").getString("power.plans")
                + ", test.flag=false]", names.toString());
    }
}
