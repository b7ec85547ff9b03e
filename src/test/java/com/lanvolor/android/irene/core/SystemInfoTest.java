/*
 * Checks SystemInfo and NetworkUtils against the Robolectric environment and the real host. It
 * covers the panel generation read from a stored GL renderer string, hardware and firmware text
 * taken from Build fields and a system property, and the app's manifest name and version. It also
 * checks the machine's MAC and IP addresses. The firmware property is global to the JVM, so the
 * value seen when the test object is built is restored after each test.
 */
package com.lanvolor.android.irene.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.lanvolor.android.irene.R;
import com.lanvolor.android.irene.utils.NetworkUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {
    private static final String FIRMWARE = "prima.systemInfo.0";
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is built, before any test changes the property. A null here
     * means the property was absent, and tearDown then clears it instead of setting it.
     */
    private final String mFirmware = System.getProperty(FIRMWARE);

    @After
    public void tearDown() {
        if (mFirmware == null) {
            System.clearProperty(FIRMWARE);
        } else {
            System.setProperty(FIRMWARE, mFirmware);
        }
    }

    @Test
    public void genFollowsTheMaliRenderer() {
        // With no GL_RENDERER stored yet in the "Info" preferences, the generation is Undefined.
        assertEquals(SystemInfo.Gen.Undefined, SystemInfo.getGen(mApp));
        String[][] cases = {{"Mali-400 MP", "II"}, {"ARM MALI-450 MP", "III"}, {"Mali-G51", "IV"},
                {"Mali-T720", "Undefined"}, {"Adreno (TM) 400", "Undefined"}};
        for (String[] c : cases) {
            // commit writes synchronously, so getGen reads this renderer in the same iteration.
            // Matching ignores case, as "ARM MALI-450 MP" gives III, while Mali-T720 and Adreno
            // both give Undefined.
            mApp.getSharedPreferences("Info", Context.MODE_PRIVATE).edit().putString("GL_RENDERER", c[0]).commit();
            // The renderer string is the failure message. The generation is compared through
            // genTitles, which maps each generation to its title.
            assertEquals(c[0], c[1], SystemInfo.genTitles.get(SystemInfo.getGen(mApp)));
        }
    }

    @Test
    public void hardwareIsTheFingerprintsFirstField() {
        ShadowBuild.setFingerprint("acme/panel/ifp:9/P/42:user/keys");
        // The hardware name is the fingerprint up to its first colon, and an empty fingerprint
        // gives an empty name.
        assertEquals("acme/panel/ifp", SystemInfo.getHardware());
        ShadowBuild.setFingerprint("");
        assertEquals("", SystemInfo.getHardware());
    }

    @Test
    public void appNameAndVersionComeFromTheManifest() {
        assertEquals(mApp.getString(R.string.app_name), SystemInfo.getAppName(mApp));
        assertEquals("1.0", SystemInfo.getAppVersionName(mApp));
    }

    @Test
    public void firmwareVersionFallsBackToTheBuild() {
        System.clearProperty(FIRMWARE);
        // With the property absent, the version and the version code come from the Robolectric
        // Build values. An empty property is treated like an absent one and falls back to
        // Build.VERSION.INCREMENTAL.
        assertEquals("0100", SystemInfo.getFirmwareVersion());
        assertEquals("IFP0000001", SystemInfo.getFirmwareVersionCode());

        ShadowBuild.setVersionIncremental("eng.build.42");
        System.setProperty(FIRMWARE, "");
        assertEquals("eng.build.42", SystemInfo.getFirmwareVersion());
    }

    /**
     * Formats an interface's hardware address as lower-case hex pairs joined by colons. It returns
     * an empty string when the interface or its address does not exist. %02x prints a byte
     * unsigned, so a negative byte still gives two hex digits.
     */
    private static String mac(String name) throws Exception {
        NetworkInterface iface = NetworkInterface.getByName(name);
        byte[] mac = iface == null ? null : iface.getHardwareAddress();
        StringBuilder text = new StringBuilder();
        for (int i = 0; mac != null && i < mac.length; i++) {
            text.append(String.format(i == 0 ? "%02x" : ":%02x", mac[i]));
        }
        return text.toString();
    }

    @Test
    public void addressesAreThoseOfThisMachine() throws Exception {
        List<String> macs = new ArrayList<>();
        List<String> ipv4 = new ArrayList<>();
        List<String> ipv6 = new ArrayList<>();
        // The expected MACs are eth0 then wlan0, in that order, skipping any interface this
        // machine lacks.
        for (String name : new String[]{"eth0", "wlan0"}) {
            if (!mac(name).isEmpty()) {
                macs.add(mac(name));
            }
        }
        for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                if (iface.isUp() && !address.isLoopbackAddress()) {
                    (address instanceof Inet4Address ? ipv4 : ipv6).add(address.getHostAddress().replaceAll("%.*", ""));
                }
            }
        }

        // The lists rebuilt from the host must match exactly, order included. getMACAddress gives
        // eth0's address, an unknown interface gives "", and isOnline is true as soon as any
        // counted address exists.
        assertEquals(macs, SystemInfo.getMACAddresses());
        assertEquals(mac("eth0"), SystemInfo.getMACAddress());
        assertEquals("", NetworkUtils.getMACAddress("no-such-if0"));
        assertEquals(ipv4, SystemInfo.getIPAddresses());
        assertEquals(ipv6, NetworkUtils.getIPAddresses(false));
        assertEquals(!ipv4.isEmpty() || !ipv6.isEmpty(), NetworkUtils.isOnline());
    }
}
