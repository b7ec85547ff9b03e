/*
 * Tests that the shared NetworkConnect singleton polls while it has listeners, tells listeners
 * about the first result and later changes, and drops its timer when the last listener leaves. The
 * expected state comes from NetworkUtils.isOnline() on this machine, so the test holds both online
 * and offline. reset() reaches the private listener list and last state through reflection.
 */
package com.lanvolor.android.irene.utils.network;

import static com.lanvolor.android.irene.StandIns.await;
import static com.lanvolor.android.irene.StandIns.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanvolor.android.irene.utils.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// NetworkConnect on this machine's interfaces; its AsyncTask checks report on the main looper
@RunWith(RobolectricTestRunner.class)
public class NetworkConnectTest {
    private final NetworkConnect mConnect = NetworkConnect.getInstance();
    private final List<NetworkState> mToldA = new ArrayList<>();
    private final List<NetworkState> mToldB = new ArrayList<>();
    /**
     * Method references, so each list records, in order, every state told to that listener.
     */
    private final NetworkListener mA = mToldA::add;
    private final NetworkListener mB = mToldB::add;

    // the singleton outlives tests: start each one with no listeners, no polling, no state
    @Before
    @After
    public void reset() throws Exception {
        mConnect.stopWatch();
        ((List<?>) field("mListeners").get(mConnect)).clear();
        // Undefined, so the next check counts as a change from nothing.
        field("mLastNetworkState").set(mConnect, NetworkState.Undefined);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = NetworkConnect.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void pollsWhileListenedTellingTheFirstResultThenChanges() throws Exception {
        NetworkState state = NetworkUtils.isOnline() ? NetworkState.Online : NetworkState.Offline;
        mConnect.addListener(mA);
        // The same listener added twice; the later lists show it still hears each change once.
        mConnect.addListener(mA);
        await(() -> !mToldA.isEmpty());
        // Added after the first result, so it has nothing to hear until the state changes.
        mConnect.addListener(mB);
        assertEquals(state, mConnect.getNetworkState());

        mConnect.pause();
        mConnect.resume(); // polling restarts with a check at once
        pass(500);
        // An unchanged state after the restart tells nobody: mA keeps its single entry and mB
        // stays empty.
        assertEquals(Arrays.asList(state), mToldA);
        assertEquals(Arrays.asList(), mToldB);

        // as if the network had been the other way until now
        field("mLastNetworkState").set(mConnect,
                state == NetworkState.Online ? NetworkState.Offline : NetworkState.Online);
        mConnect.pause();
        mConnect.resume();
        await(() -> mToldA.size() == 2 && mToldB.size() == 1);
        assertEquals(Arrays.asList(state, state), mToldA);
        assertEquals(Arrays.asList(state), mToldB);

        mConnect.removeListener(mA);
        // The timer stays while any listener remains and is null after the last one is removed.
        assertNotNull(field("mTimer").get(mConnect));
        mConnect.removeListener(mB);
        assertNull(field("mTimer").get(mConnect));
    }
}
