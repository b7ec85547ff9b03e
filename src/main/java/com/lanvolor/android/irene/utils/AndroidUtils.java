/*
 * Helpers for broadcasts, services, notification channels, package install and uninstall, and
 * finding mounted storage under fixed roots. installPackage opens a PackageInstaller session and
 * streams the APK from a content URI into it through configureInstallSession. It then commits with
 * the IntentSender built by createInstallIntentSender, so the outcome arrives later as an
 * ACTION_INSTALL_COMPLETE broadcast, not as the return value. InstallingAsyncTask does the same
 * from a File: it streams on a worker thread and then commits or abandons the session on the main
 * thread. getIFPExternalStorages lists filtered children of each root and joins them with
 * concatenate, and several methods choose their API path by Build.VERSION.SDK_INT.
 */
package com.lanvolor.android.irene.utils;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.os.EnvironmentCompat;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.List;

/**
 * AndroidUtils class.
 * <p>
 * Define the Utils class that provide a various useful functions
 */
public class AndroidUtils {
    private static final String TAG = AndroidUtils.class.getName();
    /**
     * Action of the broadcast sent when an install session is committed, by both installPackage
     * and InstallingAsyncTask; receivers must listen for this exact string.
     */
    public static final String ACTION_INSTALL_COMPLETE =
            "com.lanvolor.shadowinstaller.PACKAGE_ADDED";
    /**
     * Action of the broadcast that PackageInstaller.uninstall fires through uninstallPackage's
     * PendingIntent, carrying the package name as EXTRA_PACKAGE_NAME.
     */
    public static final String ACTION_UNINSTALL_COMPLETE =
            "com.lanvolor.shadowinstaller.PACKAGE_REMOVED";

    public static void sendBroadcast(Context context, Intent intent) {
        // From Android 8.0 implicit broadcasts no longer reach most manifest-declared receivers,
        // so the else branch resolves each matching receiver and sends it an explicit copy; if
        // none match, nothing is sent, and receivers registered at run time are not in that list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.sendBroadcast(intent);
        } else {
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryBroadcastReceivers(intent, 0);

            for (ResolveInfo rInfo : list) {
                // Copying the intent keeps its action, data and extras; only the component differs
                // per receiver.
                Intent explicitIntent = new Intent(intent);
                ComponentName cName = new ComponentName(
                        rInfo.activityInfo.applicationInfo.packageName,
                        rInfo.activityInfo.name);
                explicitIntent.setComponent(cName);
                context.sendBroadcast(explicitIntent);
            }
        }
    }

    public static ComponentName startService(Context context, Intent intent) {
        // On Android 8.0+ a service started this way must call startForeground shortly after
        // starting or the system stops the app, so every service started through here must do so.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.startForegroundService(intent);
        } else {
            return context.startService(intent);
        }
    }

    public static void createNotificationChannel(
            Context context, String channelID, CharSequence name, String description) {
        createNotificationChannel(context, channelID, name, description,
                NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void createNotificationChannel(
            Context context, String channelID, CharSequence name, String description,
            int importance) {
        // Below Android 8.0 channels don't exist and this does nothing; creating a channel with an
        // ID that already exists only updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(
                    NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static boolean installPackage(Context context, String appUri, String pkgName,
                                         String tokenId) {
        PackageInstaller.Session session = null;
        try {
            // The pre-Lollipop path only launches the system installer screen, so true means the
            // screen was started, not that the package got installed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Intent intentInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                Uri uri = Uri.parse(appUri);
                ApplicationInfo appInfo = context.getApplicationInfo();
                intentInstall.setData(uri);
                intentInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intentInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, false);
                intentInstall.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                intentInstall.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, appInfo.packageName);
                context.startActivity(intentInstall);
            } else {
                // The Lollipop+ path creates a session, fills it with the APK under the name
                // pkgName and commits it; commit is asynchronous and the result comes back through
                // the IntentSender broadcast.
                PackageManager pm = context.getPackageManager();
                PackageInstaller packageInstaller = pm.getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                int sessionId = packageInstaller.createSession(params);
                session = packageInstaller.openSession(sessionId);
                configureInstallSession(context, appUri, pkgName, session);
                IntentSender intent =
                        createInstallIntentSender(context, sessionId, pkgName, tokenId);
                session.commit(intent);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            if (session != null) {
                session.abandon();
            }
        } catch (RuntimeException runtimeEx) {
            runtimeEx.printStackTrace();
            if (session != null) {
                session.abandon();
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    public static void uninstallPackage(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws when the package is absent, which leaves packageInfo null for
            // the check below.
            packageInfo =
                    context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo == null) {
            Log.e(TAG, "uninstallPackage fail, package not installed: " + packageName);
            return;
        }

        // Pre-Lollipop opens the system uninstall dialog; the Lollipop+ path asks PackageInstaller
        // directly and reports through an ACTION_UNINSTALL_COMPLETE broadcast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Uri packageURI = Uri.parse("package:" + packageName);
            Intent uninstallIntent =
                    new Intent(Intent.ACTION_DELETE, packageURI);
            context.startActivity(uninstallIntent);

        } else {
            Intent callBackIntent = new Intent(ACTION_UNINSTALL_COMPLETE);
            callBackIntent.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName);
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, 0, callBackIntent, 0);
            PackageManager pm = context.getPackageManager();
            PackageInstaller packageInstaller = pm.getPackageInstaller();
            packageInstaller.uninstall(packageName, pendingIntent.getIntentSender());
        }
    }

    private static void configureInstallSession(
            Context context, String appUri, String fname, PackageInstaller.Session session)
            throws IOException {
        OutputStream packageInSession = null;
        InputStream inPackage = null;

        try {
            // Length -1 tells the session the size is unknown; the entry is named by the package
            // name passed in.
            packageInSession = session.openWrite(fname, 0, -1);
            Uri packageURI = Uri.parse(appUri);
            ContentResolver resolver = context.getContentResolver();
            // openInputStream can return null for some providers; that is turned into an
            // IOException so installPackage abandons the session.
            inPackage = resolver.openInputStream(packageURI);
            if (inPackage == null) {
                Log.e(TAG, "configureInstallSession:: Write Failed");
                throw new IOException("Write Failed");
            }
            int read;
            byte[] buffer = new byte[65536];
            // Copies in 64 KiB chunks until read returns -1 at end of stream; e.g. a 150000-byte
            // APK takes writes of 65536, 65536 and 18928 bytes.
            while ((read = inPackage.read(buffer)) >= 0) {
                packageInSession.write(buffer, 0, read);
            }
            packageInSession.close();
            inPackage.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (packageInSession != null) {
                    packageInSession.close();
                }
                if (inPackage != null) {
                    inPackage.close();
                }
            } catch (IOException closeEx) {
                closeEx.printStackTrace();
            }
            throw new IOException(e);
        }
    }

    private static IntentSender createInstallIntentSender(
            Context context, int sessionId, String pkgName, String tokenId) {
        Intent intent = new Intent(ACTION_INSTALL_COMPLETE);
        // The data URI carries the package name as package:<pkgName>, and tokenId rides along as
        // an extra for the receiver.
        intent.setData(Uri.fromParts("package", pkgName, null));
        intent.putExtra("tokenId", tokenId);
        // Using sessionId as the request code gives each session its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras if one with the same code and intent already
        // exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent.getIntentSender();
    }

    /**
     * Directories that are searched for external storage mount points.
     */
    private static final String[] ifpMountPoints =
            {"/mnt/usb", "/mnt/usb_storage", "/storage"};
    /**
     * Accepts a child only if it is visible, exists, is readable and is a directory; on Lollipop+
     * its storage state must also be mounted, so unmounted volumes are dropped.
     */
    private static final FileFilter usbfileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            if (pathname.isHidden() || !pathname.exists() || !pathname.canRead()) {
                return false;
            }
            // Skip volumes that are not mounted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String state = EnvironmentCompat.getStorageState(pathname);
                if (!state.equals(Environment.MEDIA_MOUNTED)) {
                    return false;
                }
            }
            return pathname.isDirectory();
        }
    };

    /**
     * Try to return all external storage mount points.
     *
     * @return File[] containing all the mount points
     */
    public static File[] getIFPExternalStorages() {
        // Starting from an empty array means the result is never null: missing, unreadable or
        // non-directory roots are skipped, and a null from listFiles adds nothing.
        File[] mntPts = new File[0];
        for (String mntPt : ifpMountPoints) {
            File mnt = new File(mntPt);
            if (!mnt.exists() || !mnt.canRead() || !mnt.isDirectory()) {
                continue;
            }
            File[] newMnts = mnt.listFiles(usbfileFilter);
            if (newMnts != null) {
                // Results keep the order of ifpMountPoints; e.g. two volumes under the first root
                // and one under the last give an array of three with the first two first.
                mntPts = concatenate(mntPts, newMnts);
            }
        }
        return mntPts;
    }
    /**
     * Builds an array of left's component type, so left must not be null and every element of
     * right must be assignable to it; lengths 2 and 3 give 5, with right copied starting at index
     * 2.
     */
    private static <T> T[] concatenate(T[] left, T[] right) {
        int leftLength = left.length;
        int rightLength = right.length;

        @SuppressWarnings("unchecked")
        T[] result =
                (T[]) Array.newInstance(left.getClass().getComponentType(),
                        leftLength + rightLength);
        System.arraycopy(left, 0, result, 0, leftLength);
        System.arraycopy(right, 0, result, leftLength, rightLength);

        return result;
    }

    /**
     * Streams an APK file into a new install session off the main thread, then commits it on the
     * main thread in onPostExecute; the result arrives as an ACTION_INSTALL_COMPLETE broadcast
     * with the package name and session ID.
     */
    public static final class InstallingAsyncTask extends AsyncTask<Void, Void, PackageInstaller.Session> {

        /**
         * Volatile because doInBackground writes mSessionId on the worker thread and onPostExecute
         * reads it on the main thread.
         */
        volatile Context mContext;
        volatile File mApkFile;
        volatile String mPkgName;
        volatile int mSessionId;
        volatile boolean isDone;

        private InstallingAsyncTask() {
            // Default session entry name, replaced by the public constructor.
            mPkgName  = "package";
        }

        public InstallingAsyncTask(Context context, File apkFile, String pkgName){
            this();
            mContext = context;
            mApkFile = apkFile;
            mPkgName = pkgName;
        }

        @Override
        protected PackageInstaller.Session doInBackground(Void... voids) {
            PackageInstaller packageInstaller =
                    mContext.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);

            try {
                // Kept in the field because onPostExecute needs it as the request code and as the
                // EXTRA_SESSION_ID value.
                mSessionId =  packageInstaller.createSession(params);
            } catch (IOException e) {
                e.printStackTrace();

                return null;
            }

            PackageInstaller.Session session = null;
            try {
                session = packageInstaller.openSession(mSessionId);
                // Declaring the exact file length lets the installer size the staged file; the
                // stream is closed before the session is returned.
                try (OutputStream out = session.openWrite(mPkgName, 0, mApkFile.length())) {
                    try (InputStream in = new FileInputStream(mApkFile)) {
                        byte[] buffer = new byte[65536];
                        int c;
                        int count = 0;
                        while ((c = in.read(buffer)) != -1) {
                            count += c;
                            out.write(buffer, 0, c);
                        }
                        // fsync makes sure the written bytes are persisted before the session is
                        // committed.
                        session.fsync(out);
                        Log.i(TAG, "streamed " + count + " bytes");
                    }
                }

                // Left open: onPostExecute commits and closes it, or abandons it when cancelled.
                return session;
            } catch (IOException e) {
                e.printStackTrace();
                // On a write failure the session is abandoned so its staged bytes are discarded,
                // and null tells onPostExecute there is nothing to commit.
                if (session != null) {
                    session.abandon();
                }

                return null;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(PackageInstaller.Session session) {
            // A null session means session creation or streaming failed, so nothing is committed.
            // A cancelled task's session is abandoned.
            if (session != null && !isCancelled()) {
                Intent broadcastIntent = new Intent(ACTION_INSTALL_COMPLETE);

                broadcastIntent.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, mPkgName);
                broadcastIntent.putExtra(PackageInstaller.EXTRA_SESSION_ID, mSessionId);

                // Request code mSessionId keeps each task's PendingIntent distinct, and
                // FLAG_UPDATE_CURRENT refreshes its extras when one already exists.
                PendingIntent pendingIntent =
                        PendingIntent.getBroadcast(mContext, mSessionId, broadcastIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                session.commit(pendingIntent.getIntentSender());
                // Closing after commit only releases this handle; the install carries on in the
                // system.
                session.close();
            } else if (isCancelled()){
                if (session != null) {
                    session.abandon();
                }
            }
        }

        // A cancelled task skips onPostExecute.
        @Override
        protected void onCancelled(PackageInstaller.Session session) {
            // Inside onPostExecute isCancelled() is true here, so only the abandon branch runs.
            onPostExecute(session);
        }
    }
}
