/*
 * Follows a USB key from its key file to a login on the server. The service reads the key when
 * storage is mounted or at its first start, checks the validity window and the token, logs in
 * against the key's own URI and opens BindDeviceActivity. It logs out again when storage is
 * unmounted. Clients bound through the Messenger from onBind hear of that logout until they
 * unregister. Every failure is read back from the latest toast, and the tests wait with await and
 * pass because the login completes asynchronously.
 */
package com.lanvolor.android.irene.core;

import static com.lanvolor.android.irene.StandIns.await;
import static com.lanvolor.android.irene.StandIns.createService;
import static com.lanvolor.android.irene.StandIns.key;
import static com.lanvolor.android.irene.StandIns.keyFile;
import static com.lanvolor.android.irene.StandIns.pass;
import static com.lanvolor.android.irene.StandIns.start;
import static com.lanvolor.android.irene.StandIns.writeKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.lanvolor.android.irene.R;
import com.lanvolor.android.irene.StandIns;
import com.lanvolor.android.irene.remote.RemoteManager;
import com.lanvolor.android.irene.remote.Tag;
import com.lanvolor.android.irene.ui.BindDeviceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbKeyLoginTest {
    /**
     * A validity window around the present, so only the tests that pass other dates meet a date
     * failure.
     */
    private static final String FROM = "2020-01-01T00:00:00.000";
    private static final String TO = "2099-12-31T00:00:00.000";

    private StandIns.Server mServer;
    private Application mApp;
    private RemoteManager mRemote;

    @Before
    public void setUp() throws Exception {
        mServer = new StandIns.Server();
        mApp = RuntimeEnvironment.getApplication();
        // Taken from SpyApp before any service starts it. The tests rely on this same
        // RemoteManager being the one the service logs in with.
        mRemote = SpyApp.getInstance().remoteManager;
    }

    @After
    public void tearDown() throws Exception {
        StandIns.resetSpyApp();
        mServer.close();
    }

    /**
     * Starts a new service, writes a key file only when token is not null, then reports the mount.
     * The write comes before the mount so the key is there when the service reads it. With a null
     * token nothing is written, so the caller must delete any older key file first.
     */
    private IreneService mountedKey(String token, String uri, String from, String to) throws Exception {
        IreneService service = createService();
        start(service, IreneService.USER_START_SERVICE);
        if (token != null) {
            writeKey(key(token, uri, from, to));
        }
        start(service, IreneService.MOUNTED_EXTERNAL_STORAGE);
        return service;
    }

    private void assertToastWithoutLogin(String toast) throws Exception {
        // Waits for the exact toast text, then requires that no auth mode is held and that no
        // activity was started. A failure must therefore tell the user and do nothing else.
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(mRemote.hasAuth(RemoteManager.AuthMode.Any));
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    /**
     * A bound client that keeps what the service sends it.
     */
    private static Messenger client(List<Integer> received) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only the what code is kept, which is enough for the tests to check which replies
                // arrived.
                received.add(msg.what);
            }
        });
    }

    @Test
    public void aKnownKeyLogsInAgainstItsUriAndOpensTheBindScreen() throws Exception {
        mountedKey("usb-key-token-1", mServer.uri(), FROM, TO);

        await(() -> mRemote.hasAuth(RemoteManager.AuthMode.USBKey));
        // After the mount, the key's URI becomes the server address, the bind screen opens and the
        // mounted toast shows. The server must also have logged the expected getSessionInfo line.
        assertEquals(mServer.uri(), mRemote.getXandraURI());
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(BindDeviceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(mApp.getString(R.string.usb_key_mounted), ShadowToast.getTextOfLatestToast());
        assertTrue(mServer.printed("getSessionInfo -> 0"));
    }

    @Test
    public void theKeyIsReadFromTheVolumeThatWasMounted() throws Exception {
        // The default key file is removed, so the login can only come from the copy placed on the
        // mounted volume.
        keyFile().delete();
        File volume = new File(mApp.getCacheDir(), "usb-stick");
        volume.mkdirs();
        java.nio.file.Files.write(new File(volume, mApp.getString(R.string.config_file_name)).toPath(),
                key("usb-key-token-1", mServer.uri(), FROM, TO).toString().getBytes());
        IreneService service = createService();
        start(service, IreneService.USER_START_SERVICE);
        // The storagePath extra names the mounted volume, where the file named by
        // R.string.config_file_name was written.
        service.onStartCommand(new Intent(IreneService.MOUNTED_EXTERNAL_STORAGE).setPackage(mApp.getPackageName())
                .putExtra("storagePath", volume.getAbsolutePath()), 0, 2);

        await(() -> mRemote.hasAuth(RemoteManager.AuthMode.USBKey));
    }

    @Test
    public void eachKeyFailureHasItsOwnMessageAndNoLogin() throws Exception {
        // A key valid only from 2099 fails with a message that quotes its start date. The next
        // key, which expired in 2021, fails with a message of its own.
        mountedKey("usb-key-token-1", mServer.uri(), "2099-01-01T00:00:00.000", TO);
        assertToastWithoutLogin("The usb key isn't accessible yet(valid from 2099-01-01T00:00:00.000)");

        mountedKey("usb-key-token-1", mServer.uri(), FROM, "2021-01-01T00:00:00.000");
        assertToastWithoutLogin("The usb key is out date");

        // With no key file at all, the mount reports that no key was detected.
        keyFile().delete();
        mountedKey(null, null, null, null);
        assertToastWithoutLogin(mApp.getString(R.string.usb_key_not_detected));

        // The validity window is fine here, so the refusal of the unknown token comes from the
        // server.
        mountedKey("forged-token", mServer.uri(), FROM, TO);
        assertToastWithoutLogin("The session token isn't a valid");

        int closedPort;
        // Binding port 0 picks a free port, which is closed again when the try block ends. A login
        // to it finds nothing listening and ends in the generic server-error toast.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        mountedKey("usb-key-token-1", "http://127.0.0.1:" + closedPort + "/RemoteService.svc", FROM, TO);
        assertToastWithoutLogin(mApp.getString(R.string.oops_server_error));
    }

    @Test
    public void aKeyPresentAtTheFirstStartLogsInAndFetchesTheTagTree() throws Exception {
        // The key is written before the service first starts, so no mount event is needed; the
        // user start alone reads it.
        writeKey(key("usb-key-token-1", mServer.uri(), FROM, TO));
        start(createService(), IreneService.USER_START_SERVICE);

        // The list is fetched once and then awaited, so this relies on getTags returning the same
        // list that the tag fetch later fills.
        ArrayList<Tag> tags = mRemote.getTags();
        await(() -> !tags.isEmpty());
        assertTrue(mRemote.hasAuth(RemoteManager.AuthMode.USBKey));
        assertEquals(1, tags.size());
        Tag school = tags.get(0);
        assertEquals("Northfield School", school.getName());
        List<Tag> buildings = school.getTags();
        // Sorting fixes the order of the two buildings before the check that Building A has two
        // child tags and Building B has none.
        Tag.sortTags(buildings);
        assertEquals("Building A", buildings.get(0).getName());
        assertEquals("Building B", buildings.get(1).getName());
        assertEquals(2, buildings.get(0).getTags().size());
        assertTrue(buildings.get(1).getTags().isEmpty());
    }

    @Test
    public void loginOpensTheBindScreen() {
        // The LOGIN action opens the bind screen directly, with no key or server involved.
        start(createService(), IreneService.LOGIN);

        assertEquals(BindDeviceActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removingTheKeyLogsOutAndTellsEveryClientButAPasswordLoginStays() throws Exception {
        IreneService service = mountedKey("usb-key-token-1", mServer.uri(), FROM, TO);
        await(() -> mRemote.hasAuth(RemoteManager.AuthMode.USBKey));
        List<Integer> received = new ArrayList<>();
        Messenger client = client(received);
        // onBind(null) returns the service's binder. Wrapping it in a Messenger lets the test send
        // messages as a bound client would.
        Messenger messenger = new Messenger(service.onBind(null));
        Message register = Message.obtain(null, IreneService.MSG_REGISTER_CLIENT);
        register.replyTo = client;
        messenger.send(register);
        // Gives the main looper time to handle the registration before the key is removed.
        pass(50);

        keyFile().delete();
        start(service, IreneService.UNMOUNTED_EXTERNAL_STORAGE);
        // Unmounting with the key gone drops the USB-key login and sends MSG_AUTH_STATUS_CHANGED
        // to the registered client.
        await(() -> received.contains(IreneService.MSG_AUTH_STATUS_CHANGED));
        assertFalse(mRemote.hasAuth(RemoteManager.AuthMode.Any));
        assertEquals(mApp.getString(R.string.usb_key_unmounted), ShadowToast.getTextOfLatestToast());

        boolean[] answered = new boolean[1];
        // A password login. answered is set on success or on error so the wait ends either way;
        // the assertion below then requires that the login succeeded.
        mRemote.login("alice", "secret", new com.lanvolor.android.irene.remote.RemoteListener() {
            @Override
            public void onResponse(com.lanvolor.android.irene.remote.ServiceResponse response) {
                answered[0] = true;
            }

            @Override
            public void onError(com.android.volley.VolleyError error) {
                answered[0] = true;
            }
        });
        await(() -> answered[0]);
        // A second unmount must leave the password login in place, since removing storage ends
        // only a USB-key login here.
        start(service, IreneService.UNMOUNTED_EXTERNAL_STORAGE);
        pass(200);
        assertTrue(mRemote.hasAuth(RemoteManager.AuthMode.Login));
    }

    @Test
    public void boundClientsAreAnsweredAndUnregistered() throws Exception {
        IreneService service = createService();
        List<Integer> received = new ArrayList<>();
        Messenger client = client(received);
        Messenger messenger = new Messenger(service.onBind(null));
        // The registration is sent first, then the request for device data. Both reach the same
        // handler in that order, so the client is already known when the request is answered.
        for (int what : new int[]{IreneService.MSG_REGISTER_CLIENT, IreneService.MSG_REQUEST_DEVICE_DATA}) {
            Message message = Message.obtain(null, what);
            message.replyTo = client;
            messenger.send(message);
        }
        await(() -> received.contains(IreneService.MSG_RESPONSE_DEVICE_DATA));

        // Once unregistered, the client must receive no MSG_AUTH_STATUS_CHANGED from the later key
        // login and unmount.
        Message unregister = Message.obtain(null, IreneService.MSG_UNREGISTER_CLIENT);
        unregister.replyTo = client;
        messenger.send(unregister);
        writeKey(key("usb-key-token-1", mServer.uri(), FROM, TO));
        start(service, IreneService.USER_START_SERVICE);
        await(() -> mRemote.hasAuth(RemoteManager.AuthMode.USBKey));
        keyFile().delete();
        start(service, IreneService.UNMOUNTED_EXTERNAL_STORAGE);
        pass(100);
        assertFalse(received.contains(IreneService.MSG_AUTH_STATUS_CHANGED));
    }
}
