/*
 * Helpers for the Robolectric tests. Server compiles stubs/server/IreneServer.java once per JVM,
 * runs it as a child Java process on a free port, waits for its "listening" line, then collects
 * every later output line for tests to poll, and takes commands on its standard input. await and
 * pass run the main looper while real time passes, so network answers posted to the main thread
 * are handled. createService and start bring up IreneService as Android does, the key helpers
 * write a USB key file, and bind, syncNow and resetSpyApp reach into the app's singleton, partly
 * by reflection.
 */
package com.lanvolor.android.irene;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.lanvolor.android.irene.base.IreneManager;
import com.lanvolor.android.irene.core.IreneService;
import com.lanvolor.android.irene.core.SpyApp;
import com.lanvolor.android.irene.remote.RemoteListener;
import com.lanvolor.android.irene.remote.RemoteManager;
import com.lanvolor.android.irene.remote.ServiceResponse;
import com.lanvolor.android.irene.settings.SyncSettingEntity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the server stand-in (stubs/server) as a process on 127.0.0.1, the app's service
 * as Android starts it, and waiting for the main looper and the network.
 */
public final class StandIns {
    /**
     * The compiled server's class folder, set once under serverClasses' lock and reused by every
     * Server.
     */
    private static File sServerClasses;

    private StandIns() {
    }

    /**
     * The server stand-in on a free port, seeded from stubs/server/seed.json or the given seed.
     */
    public static final class Server implements AutoCloseable {
        private final Process mProcess;
        private final Writer mInput;
        public final int port;
        /**
         * Synchronized because the pump thread appends while test threads read.
         */
        public final List<String> output = Collections.synchronizedList(new ArrayList<String>());

        public Server() throws Exception {
            this(new File("stubs/server/seed.json"));
        }

        public Server(File seed) throws Exception {
            // Port 0 lets the system choose a free port; the socket is closed before the process
            // starts so the server can bind it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Runs with the JDK running the tests, passing port and seed path; standard error is
            // merged into the output read below.
            mProcess = new ProcessBuilder(java("java"), "-cp", serverClasses().getPath(), "IreneServer",
                    String.valueOf(port), seed.getPath()).redirectErrorStream(true).start();
            mInput = new OutputStreamWriter(mProcess.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
            // Blocks until the process prints; any first line other than one starting "listening",
            // or no output at all, throws, so a constructed Server is ready.
            String first = reader.readLine();
            if (first == null || !first.startsWith("listening")) {
                throw new IOException("server stand-in did not start: " + first);
            }
            // Keeps reading so the process never stalls on a full pipe; as a daemon it never holds
            // the JVM open.
            Thread pump = new Thread(() -> {
                try {
                    for (String line; (line = reader.readLine()) != null; ) {
                        output.add(line);
                    }
                } catch (IOException e) {
                    // the process ended
                }
            });
            pump.setDaemon(true);
            pump.start();
        }

        public String base() {
            return "http://127.0.0.1:" + port;
        }

        public String uri() {
            return base() + "/RemoteService.svc";
        }

        /**
         * A line on the server's standard input, e.g. "setting NAME VALUE".
         */
        public void command(String line) throws IOException {
            // Flushed at once so the server acts on the line before the test goes on.
            mInput.write(line + "\n");
            mInput.flush();
        }

        public boolean printed(String line) {
            // Whole-line match only.
            return output.contains(line);
        }

        @Override
        public void close() {
            mProcess.destroy();
        }
    }

    private static String java(String tool) {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + tool;
    }

    private static synchronized File serverClasses() throws Exception {
        if (sServerClasses == null) {
            File dir = Files.createTempDirectory("irene-server").toFile();
            // The source path is relative, so tests must run from the project root; javac's own
            // errors appear in the test output.
            Process javac = new ProcessBuilder(java("javac"), "-d", dir.getPath(), "stubs/server/IreneServer.java")
                    .inheritIO().start();
            if (javac.waitFor() != 0) {
                throw new IOException("javac failed on the server stand-in");
            }
            sServerClasses = dir;
        }
        return sServerClasses;
    }

    /**
     * Runs the main looper until the condition holds, giving the network time; fails after 15 s.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 15-second deadline; the condition is checked after each idle, so one already true
        // returns without sleeping.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out");
            }
            // 20 ms of real time between rounds lets network threads answer.
            Thread.sleep(20);
        }
    }

    /**
     * Lets real time pass for the network while running the main looper.
     */
    public static void pass(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // A wall-clock condition: pass(300) runs roughly 15 idle-and-sleep rounds before
        // returning.
        await(() -> System.currentTimeMillis() >= end);
    }

    /**
     * IreneService created as Android creates it, reachable by bindService.
     */
    public static IreneService createService() {
        Application app = RuntimeEnvironment.getApplication();
        // Created without an intent, hence onBind(null).
        IreneService service = Robolectric.buildService(IreneService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, IreneService.class), service.onBind(null));
        return service;
    }

    public static void start(IreneService service, String action) {
        // Always start id 1 and flags 0.
        service.onStartCommand(new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0, 1);
    }

    /**
     * The key file of a USB key at the external storage.
     */
    public static File keyFile() {
        Application app = RuntimeEnvironment.getApplication();
        return new File(Environment.getExternalStorageDirectory(), app.getString(R.string.config_file_name));
    }

    public static void writeKey(JSONObject key) throws IOException {
        // Creates the storage folder first so the write has somewhere to go.
        keyFile().getParentFile().mkdirs();
        Files.write(keyFile().toPath(), key.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Four string fields; the dates are passed through as given.
     */
    public static JSONObject key(String token, String uri, String validFrom, String validTo) throws Exception {
        return new JSONObject().put("sessionToken", token).put("uri", uri)
                .put("validFrom", validFrom).put("validTo", validTo);
    }

    /**
     * stubs/server/seed.json with the given top-level keys replaced, as a new file.
     */
    public static File seed(JSONObject changes) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()),
                StandardCharsets.UTF_8));
        // the offers' files are named relative to the seed's folder
        JSONArray offers = seed.getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) {
            offers.getJSONObject(i).put("file", new File("stubs/server", offers.getJSONObject(i).getString("file"))
                    .getAbsolutePath());
        }
        for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each key replaces the whole top-level value, with no merging; offers given in
            // changes keep their paths as written.
            seed.put(key, changes.get(key));
        }
        File file = File.createTempFile("seed", ".json");
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Binds the panel (New) on the server with the USB-key user's session.
     */
    public static void bind(Server server) throws Exception {
        RemoteManager remote = SpyApp.getInstance().remoteManager;
        // Logs in with the fixed USB-key token, then binds as a new device; an error answer throws
        // and fails the test.
        remote.login("usb-key-token-1", server.uri());
        remote.bindDevice(RemoteManager.BindMode.New, new RemoteListener() {
            @Override
            public void onResponse(ServiceResponse response) {
            }

            @Override
            public void onError(VolleyError error) {
                throw new AssertionError(error);
            }
        });
        await(remote::isBound);
    }

    /**
     * The manager's setting sync, as its timer runs it every SYNC_SETTING_PERIOD.
     */
    public static void syncNow(IreneManager manager) throws Exception {
        // Reads the private field by name; renaming it in IreneManager breaks this helper only at
        // run time.
        Field entity = manager.getClass().getDeclaredField("mSyncSettingEntity");
        entity.setAccessible(true);
        ((SyncSettingEntity) entity.get(manager)).sync();
    }

    /**
     * Finishes SpyApp and drops the instance, so the next test starts a new one.
     */
    public static void resetSpyApp() throws Exception {
        SpyApp.getInstance().finish();
        // The static field's name must match SpyApp's.
        Field instance = SpyApp.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
