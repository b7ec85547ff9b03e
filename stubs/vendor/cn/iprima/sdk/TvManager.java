/*
 * Stand-in for the panel vendor's SDK (cn.iprima.sdk), which the panel supplies at run time; it
 * exists only so the app compiles and runs off the panel. State is kept in memory: timers and
 * their enable switches as last set (a timer is null until set), shutdown requests counted.
 * Firmware strings come from Java system properties "prima.systemInfo.<slot>" and
 * "prima.digitalSignature", so a run chooses them. Every change is printed to System.out.
 */
package cn.iprima.sdk;

import cn.iprima.sdk.beans.Timer;

import java.util.Locale;

public class TvManager {

    private static final TvManager INSTANCE = new TvManager();

    private final SystemSetting mSystemSetting = new SystemSetting();
    private final PowerManager mPowerManager = new PowerManager();

    private TvManager() {
    }

    public static TvManager getInstance() {
        return INSTANCE;
    }

    public SystemSetting getSystemSetting() {
        return mSystemSetting;
    }

    public PowerManager getPowerManager() {
        return mPowerManager;
    }

    public static class SystemSetting {

        private Timer mOnTimer;
        private Timer mOffTimer;
        private boolean mOnTimerEnabled;
        private boolean mOffTimerEnabled;

        public synchronized boolean isOnTimerEnabled() {
            return mOnTimerEnabled;
        }

        public synchronized boolean enableOnTimer(boolean enable) {
            mOnTimerEnabled = enable;
            System.out.println("prima: on timer enabled=" + enable);
            return true;
        }

        public synchronized Timer getOnTimer() {
            return mOnTimer;
        }

        public synchronized boolean setOnTimer(Timer timer) {
            mOnTimer = timer;
            System.out.println("prima: on timer set " + describe(timer));
            return true;
        }

        public synchronized boolean isOffTimerEnabled() {
            return mOffTimerEnabled;
        }

        public synchronized boolean enableOffTimer(boolean enable) {
            mOffTimerEnabled = enable;
            System.out.println("prima: off timer enabled=" + enable);
            return true;
        }

        public synchronized Timer getOffTimer() {
            return mOffTimer;
        }

        public synchronized boolean setOffTimer(Timer timer) {
            mOffTimer = timer;
            System.out.println("prima: off timer set " + describe(timer));
            return true;
        }

        /**
         * Slot 0 is the firmware version string: code in characters 0-9, version in 10-13.
         */
        public String getSystemInfo(int i) {
            return System.getProperty("prima.systemInfo." + i, i == 0 ? "IFP0000001" + "0100" : "");
        }

        public boolean isDigitalSignture() {
            return Boolean.getBoolean("prima.digitalSignature");
        }

        private static String describe(Timer timer) {
            if (timer == null) {
                return "null";
            }
            return String.format(Locale.US, "repeat=%d period=%d %02d:%02d",
                    timer.getRepeat(), timer.getPeriod(), timer.getHour(), timer.getMinute());
        }
    }

    public static class PowerManager {

        private int mShutdownCount;

        /**
         * Only records and prints the request; nothing powers off.
         */
        public synchronized boolean shutdown() {
            mShutdownCount++;
            System.out.println("prima: shutdown requested");
            return true;
        }

        public synchronized int getShutdownCount() {
            return mShutdownCount;
        }
    }
}
