/*
 * Static helpers report app and device facts: the package version and label, the build model and
 * fingerprint, firmware strings from Tools, the Android ID, total memory and network addresses
 * from NetworkUtils. A GPU generation is inferred from the GL renderer string that another
 * component caches in the Info preferences. getTotalMemory is the only instance method, so it
 * needs an object.
 */
package com.lanvolor.android.irene.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.lanvolor.android.irene.MainActivity;
import com.lanvolor.android.irene.utils.NetworkUtils;
import com.lanvolor.android.irene.utils.Tools;
import com.lanvolor.android.irene.utils.report.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class SystemInfo {

    /**
     * Logs from here appear under MainActivity's tag.
     */
    private static final String TAG = MainActivity.class.getName();

    /**
     * Returns null for a null context or when the package lookup fails, which is logged.
     */
    public static String getAppVersionName(Context appContext) {
        if (appContext == null) {
            return null;
        }
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    public static String getAppName(Context appContext) {
        if (appContext == null) {
            return null;
        }
        ApplicationInfo info = appContext.getApplicationInfo();
        int stringId = info.labelRes;
        // A labelRes of 0 means the label was given as literal text in nonLocalizedLabel;
        // otherwise it is resolved as a string resource in the current locale.
        return stringId == 0 ? info.nonLocalizedLabel.toString() : appContext.getString(stringId);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Returns the GL renderer string cached in the "Info" preferences, or null until MainActivity has
     * stored it.
     */
    public static String getRenderer(Context appContext) {
        SharedPreferences prefs = appContext.getSharedPreferences("Info", Context.MODE_PRIVATE);
        if (prefs.contains("GL_RENDERER")) {
            return prefs.getString("GL_RENDERER", null);
        }
        return null;
    }

    public enum Gen {I,  II,  III,  IV, Undefined};

    /**
     * Display titles for each Gen value, with Roman numerals for the numbered ones.
     */
    public static final HashMap<Gen, String> genTitles = new HashMap<Gen, String>() {{
        put(Gen.I, "I");
        put(Gen.II, "II");
        put(Gen.III, "III");
        put(Gen.IV, "IV");
        put(Gen.Undefined, "Undefined");
    }};

    /**
     * The renderer is lowercased; it must contain "mali", and is then tested for "400", "450" and
     * "g51" in that order. Example: "Mali-450 MP" gives III. A null, empty or non-Mali renderer,
     * or a Mali renderer without these numbers, gives Undefined.
     */
    public static Gen getGen(Context appContext) {
        String renderer = getRenderer(appContext);
        if (renderer != null && !renderer.isEmpty()) {
            renderer = renderer.toLowerCase();
            if (renderer.contains("mali")) {
                if (renderer.contains("400")) {
                    return Gen.II;
                }
                if (renderer.contains("450")) {
                    return Gen.III;
                }
                if (renderer.contains("g51")) {
                    return Gen.IV;
                }
            }
        }
        return Gen.Undefined;
    }

    public static String getFirmwareVersionInfo() {
        return Tools.getSystemVersionInfo();
    }

    public static String getAndroidVersionInfo() {
        // Joins incremental, codename and release with ", ".
        return Build.VERSION.INCREMENTAL + ", " + Build.VERSION.CODENAME + ", " + Build.VERSION.RELEASE;
    }

    public static String getFirmwareVersionCode() {
        return Tools.getSystemVersionCode();
    }

    public static String getFirmwareVersion() {
        String version = Tools.getSystemVersion();
        // Falls back to the build's incremental version when Tools returns null or empty.
        return (version == null || version.isEmpty()) ? Build.VERSION.INCREMENTAL : version;
    }

    /**
     * Returns the fingerprint text before the first colon, the brand/product/device part; an empty
     * fingerprint gives "". A fingerprint without a colon is returned whole.
     */
    public static String getHardware() {
        if (Build.FINGERPRINT != null && Build.FINGERPRINT.isEmpty()) {
            return "";
        }
        String[] props = Build.FINGERPRINT.split(":");
        if (props == null && props.length == 0) {
            return "";
        }
        return props[0];
    }

    public static String getAndroidId(Context context) {
        if (context == null) {
            return null;
        }
        // A null context gives null.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns total device memory in bytes as reported by ActivityManager, or 0 for a null
     * context.
     */
    public long getTotalMemory(Context appContext) {
        if (appContext == null) {
            return 0;
        }
        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    public static String getMACAddress() {
        // Reads only the wired interface eth0.
        return NetworkUtils.getMACAddress("eth0");
    }

    public static ArrayList<String> getMACAddresses() {
        // Queries eth0, then wlan0.
        return NetworkUtils.getMACAddresses(new String[]{"eth0", "wlan0"});
    }

    public static ArrayList<String> getIPAddresses() {
        return NetworkUtils.getIPAddresses(true);
    }
}
