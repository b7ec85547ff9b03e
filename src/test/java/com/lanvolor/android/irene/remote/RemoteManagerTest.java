package com.lanvolor.android.irene.remote;

import static com.lanvolor.android.irene.StandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.VolleyError;
import com.lanvolor.android.irene.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RemoteManagerTest {
    private StandIns.Server mServer;
    /**
     * Every manager a test starts, kept so tearDown finishes each one, including a manager the
     * test has already finished itself.
     */
    private final ArrayList<RemoteManager> mManagers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = new StandIns.Server();
    }

    @After
    public void tearDown() {
        for (RemoteManager manager : mManagers) {
            manager.finish();
        }
        mServer.close();
    }

    /**
     * init on the shared application makes the new manager read the state that earlier managers
     * stored there, which the restart test depends on.
     */
    private RemoteManager started() {
        RemoteManager manager = new RemoteManager();
        manager.init(RuntimeEnvironment.getApplication());
        mManagers.add(manager);
        return manager;
    }

    /**
     * Runs one call and waits for its answer; fails on an error.
     */
    static ServiceResult call(java.util.function.Consumer<RemoteListener> request) throws InterruptedException {
        // A one-element array, because the anonymous listener cannot assign a local variable.
        ServiceResult[] result = new ServiceResult[1];
        request.accept(new RemoteListener() {
            @Override
            public void onResponse(ServiceResponse response) {
                result[0] = (ServiceResult) response.data;
            }

            @Override
            public void onError(VolleyError error) {
                throw new AssertionError(error);
            }
        });
        // Blocks until onResponse has stored a non-null result; an error ends the test through the
        // AssertionError instead.
        await(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void aStateReportWithOnlyOneOfItsMapsIsSent() throws Exception {
        RemoteManager remote = started();
        remote.login("usb-key-token-1", mServer.uri());
        // The panel is bound first, so the state report goes out for a bound device.
        call(l -> remote.bindDevice(RemoteManager.BindMode.New, l));
        java.util.HashMap<String, String> consts = new java.util.HashMap<>();
        consts.put("model", "IFP-65");

        // Only the constants map is given; the second map is null.
        assertEquals(RemoteManager.StatusCode.Ok, call(l -> remote.reportState(consts, null, l)).status);
    }

    @Test
    public void theBindingSurvivesARestart() throws Exception {
        RemoteManager remote = started();
        remote.login("usb-key-token-1", mServer.uri());
        assertEquals(RemoteManager.StatusCode.Ok, call(l -> remote.bindDevice(RemoteManager.BindMode.New, l)).status);
        // Fetching the customers lets the restarted manager report the customer's name later.
        call(remote::listCustomers);
        // Finishing first means the second manager starts from stored state alone, as after a
        // reboot.
        remote.finish();

        RemoteManager restarted = started();
        assertEquals(mServer.uri(), restarted.getXandraURI());
        assertTrue(restarted.isBound());
        assertEquals(remote.getDeviceSessionToken(), restarted.getDeviceSessionToken());
        assertEquals(remote.getDevice().getId(), restarted.getDevice().getId());
        assertEquals("Northfield School", restarted.getCustomer().getName());
    }
}
