package com.lanvolor.android.irene.ui;

import static com.lanvolor.android.irene.StandIns.await;
import static com.lanvolor.android.irene.StandIns.createService;
import static com.lanvolor.android.irene.StandIns.pass;
import static com.lanvolor.android.irene.StandIns.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvolor.android.irene.R;
import com.lanvolor.android.irene.StandIns;
import com.lanvolor.android.irene.core.IreneService;
import com.lanvolor.android.irene.core.SpyApp;
import com.lanvolor.android.irene.remote.RemoteManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindDeviceActivityTest {
    private StandIns.Server mServer;
    private BindDeviceActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = new StandIns.Server();
        // the server that an earlier USB-key login left in the agent's settings
        RuntimeEnvironment.getApplication().getSharedPreferences(RemoteManager.TAG, 0).edit()
                .putString("remoteServerURI", mServer.uri()).commit();
        start(createService(), IreneService.USER_START_SERVICE);
        mActivity = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        StandIns.resetSpyApp();
        mServer.close();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private void login(String login, String password) {
        ((EditText) mActivity.findViewById(R.id.loginEdit)).setText(login);
        ((EditText) mActivity.findViewById(R.id.passwordEdit)).setText(password);
        mActivity.findViewById(R.id.loginButton).performClick();
    }

    /**
     * Clearing the message first lets the wait see a new answer even when it repeats the last one,
     * as "Bound" does.
     */
    private void click(int id, String message) throws InterruptedException {
        ((TextView) mActivity.findViewById(R.id.messageText)).setText("");
        mActivity.findViewById(id).performClick();
        await(() -> message.equals(text(R.id.messageText)));
    }

    @Test
    public void aPersonLogsInBindsAndUnbindsThePanel() throws Exception {
        RemoteManager remote = SpyApp.getInstance().remoteManager;
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.loginForm).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.bindForm).getVisibility());

        // An empty login is refused on the panel itself: no login line reaches the server.
        login("", "secret");
        pass(100);
        assertEquals("Enter a login", text(R.id.messageText));
        assertFalse(mServer.output.stream().anyMatch(line -> line.startsWith("login")));
        login("alice", "wrong");
        // A wrong password is refused by the server, and the message shows its status.
        await(() -> "Login failed: Unauthenticated".equals(text(R.id.messageText)));
        login("alice", "secret");
        // A successful login swaps the login form for the bind form.
        await(() -> mActivity.findViewById(R.id.bindForm).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, mActivity.findViewById(R.id.loginForm).getVisibility());

        click(R.id.newButton, "Bound");
        String id = remote.getDevice().getId();
        // The status shows the device's name, then its id, then the customer.
        await(() -> text(R.id.statusText).equals("Bound: Panel " + id + " (" + id + ")\nCustomer: Northfield School"));
        // Binding as new a second time fails because the device already exists.
        click(R.id.newButton, "Bind failed: AlreadyExists");
        // Recover binds to the same device again and keeps its id.
        click(R.id.recoverButton, "Bound");
        assertEquals(id, remote.getDevice().getId());
        // Reset binds with a new device id.
        click(R.id.resetButton, "Bound");
        assertNotEquals(id, remote.getDevice().getId());

        // Unbinding clears the binding and the status text.
        click(R.id.unbindButton, "Unbound");
        assertFalse(remote.isBound());
        assertEquals("Not bound", text(R.id.statusText));
    }
}
