/*
 * Runs the app under Robolectric as a session driven by standard input, one command per line:
 * launching the main activity, starting service actions, inserting or removing a USB key file,
 * package broadcasts, clicks, typing, dialog buttons and waits. After each command, settle
 * advances the main looper in 50 ms steps while the same real time passes. Each step, deliver
 * turns the intents the app queued with startService or startActivity into a single IreneService
 * and a stack of activities, and report prints new toasts, dialogs and foreground notifications.
 * main runs the class through JUnit on a daemon thread and exits with its result.
 */
package com.lanvolor.android.irene;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolor.android.irene.broadcast.UpdateReceiver;
import com.lanvolor.android.irene.core.IreneService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app under Robolectric, its host here, and plays Android's part and a
 * person's from lines on standard input (see README). Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Set first thing in run; every command and helper reaches the app through it.
     */
    private Application mApp;
    /**
     * Null until the first service intent is delivered; report prints no notification before then.
     */
    private IreneService mService;
    /**
     * Pre-incremented for each onStartCommand, so start ids run 1, 2, 3 and so on.
     */
    private int mStartId;
    /**
     * Activities in start order, the last being on top; entries are only ever added, and the ones
     * below are paused and stopped.
     */
    private final ArrayList<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    /**
     * How many shown toasts have been printed, used as the index of the next one to print.
     */
    private int mToasts;
    private int mDialogs;
    /**
     * Compared by identity, so the same notification object is printed once.
     */
    private Notification mNotification;

    @Test
    public void run() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // the panel's partitions that RecoveryLoader writes to, with this machine's free space
        for (String partition : new String[]{"/cache", "/data"}) {
            // Usable bytes counted as 4096-byte blocks and capped to fit the int that
            // registerStats takes; e.g. 100 GiB gives 26,214,400 blocks, used for total, free and
            // available alike.
            long blocks = Math.min(new File(partition).getUsableSpace() / 4096, Integer.MAX_VALUE);
            ShadowStatFs.registerStats(partition, (int) blocks, (int) blocks, (int) blocks);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank and # lines are neither echoed nor followed by a settle.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Maven's input pump does not pass the end of input on: a session ends with "quit"
            if (line.equals("quit")) {
                break;
            }
            try {
                // At most three words: command, first argument and the untouched rest, so "type
                // name hello world" types "hello world".
                command(line.split("\\s+", 3));
            } catch (RuntimeException e) {
                // A runtime failure is printed and the session goes on; a checked one, such as an
                // IOException from the usb copy, leaves run.
                System.out.println("error: " + e);
            }
            // Every command gets at least 500 ms so what it started is delivered and printed.
            settle(500);
        }
    }

    private void command(String[] words) throws Exception {
        switch (words[0]) {
            case "launch":
                // Robolectric only records this intent; deliver builds the activity during the
                // following settle.
                mApp.startActivity(new Intent(mApp, MainActivity.class).setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "service":
                // an action without a package is one of IreneService's own, e.g. BOOT_UP
                String action = words[1].contains(".") ? words[1] : "com.lanvolor.android.irene." + words[1];
                Intent intent = new Intent(action).setPackage(mApp.getPackageName());
                for (int i = 2; i < words.length; i++) {
                    for (String pair : words[i].split("\\s+")) {
                        // Splits at the first '=', so "url=a=b" adds extra "url" with value "a=b";
                        // a pair without '=' throws and is printed as an error.
                        intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                    }
                }
                mApp.startService(intent);
                break;
            case "usb":
                File storage = Environment.getExternalStorageDirectory();
                storage.mkdirs();
                // Copies the given host file to the name the app reads from config_file_name,
                // replacing any earlier key, before the mounted notice points the service at the
                // storage root.
                Files.copy(new File(words[1]).toPath(), keyFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
                mApp.startService(new Intent(IreneService.MOUNTED_EXTERNAL_STORAGE).setPackage(mApp.getPackageName())
                        .putExtra("storagePath", storage.getAbsolutePath()));
                break;
            case "usb-remove":
                keyFile().delete();
                mApp.startService(new Intent(IreneService.UNMOUNTED_EXTERNAL_STORAGE).setPackage(mApp.getPackageName()));
                break;
            case "broadcast":
                Intent broadcast = new Intent(words[1]);
                if (words.length > 2) {
                    // Gives the intent a "package:NAME" data URI, as Android's package broadcasts
                    // carry.
                    broadcast.setData(Uri.fromParts("package", words[2], null));
                }
                // Robolectric does not match the manifest filter's data scheme: deliver it directly
                new UpdateReceiver().onReceive(mApp, broadcast);
                break;
            case "click":
                view(words[1]).performClick();
                break;
            case "type":
                ((EditText) view(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "screen":
                screen();
                break;
            case "dialog":
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog == null || !dialog.isShowing()) {
                    System.out.println("no dialog on screen");
                } else {
                    ((AlertDialog) dialog).getButton("ok".equals(words[1])
                            ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                }
                break;
            case "wait":
                // Seconds, fractions allowed: "wait 1.5" settles 1500 ms, then the usual 500 ms
                // follows.
                settle((long) (Double.parseDouble(words[1]) * 1000));
                break;
            default:
                System.out.println("unknown command: " + words[0]);
        }
    }

    private File keyFile() {
        return new File(Environment.getExternalStorageDirectory(), mApp.getString(R.string.config_file_name));
    }

    /**
     * Lets time pass on the main looper and for real, delivering what the app starts and printing
     * what it shows.
     */
    private void settle(long millis) throws InterruptedException {
        // do-while, so even zero milliseconds runs one step.
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(50);
            // Advances the looper's clock by the same 50 ms that just passed for real, running
            // what fell due, so posted delays and background network work keep pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Delivering before reporting lets a screen or notification started in this step print
            // in the same step.
            deliver();
            report();
        } while (System.currentTimeMillis() < end);
    }

    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            // Robolectric lists bindService's intent too; Android starts no command for it
            if (intent.getAction() != null) {
                startService(intent);
            }
        }
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            startActivity(intent);
        }
    }

    private void startService(Intent intent) {
        if (mService == null) {
            // Created once, from the first intent, and registered so the app's bindService calls
            // reach this same instance.
            mService = Robolectric.buildService(IreneService.class, intent).create().get();
            shadowOf(mApp).setComponentNameAndServiceForBindService(
                    new ComponentName(mApp, IreneService.class), mService.onBind(intent));
        }
        mService.onStartCommand(intent, 0, ++mStartId);
    }

    private void startActivity(Intent intent) throws RuntimeException {
        Class<? extends Activity> type;
        try {
            // The intent must name its component class, as the launch intent does.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        if (!mActivities.isEmpty()) {
            // The covered activity is paused and stopped as Android would, but kept in the list.
            top().pause().stop();
        }
        mActivities.add(Robolectric.buildActivity(type, intent).setup());
        // Runs what the new activity posted, then delivers what it started and prints the screen;
        // deliver may re-enter here for activities started in turn.
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
        screen();
    }

    private ActivityController<? extends Activity> top() {
        return mActivities.get(mActivities.size() - 1);
    }

    private View view(String idName) {
        int id = mApp.getResources().getIdentifier(idName, "id", mApp.getPackageName());
        // Id 0 means the name is not an id of the app; only the top activity's views are searched,
        // not a dialog's.
        View view = mActivities.isEmpty() || id == 0 ? null : top().get().findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on screen");
        }
        return view;
    }

    private void report() {
        List<Toast> toasts = shadowOf(mApp).getShownToasts();
        for (; mToasts < toasts.size(); mToasts++) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; mDialogs < dialogs.size(); mDialogs++) {
            printDialog(dialogs.get(mDialogs));
        }
        // Read from the service's shadow, so only the last foreground notification is seen.
        Notification notification = mService == null ? null : shadowOf(mService).getLastForegroundNotification();
        if (notification != null && notification != mNotification) {
            mNotification = notification;
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private void printDialog(Dialog dialog) {
        StringBuilder text = new StringBuilder("dialog: ");
        if (dialog instanceof AlertDialog) {
            // Prints e.g. "dialog: TITLE | MESSAGE [OK] [Cancel]", listing only visible positive
            // and negative buttons; line breaks become spaces.
            text.append(shadowOf((AlertDialog) dialog).getTitle()).append(" | ")
                    .append(shadowOf((AlertDialog) dialog).getMessage());
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                TextView button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    text.append(" [").append(button.getText()).append("]");
                }
            }
        }
        System.out.println(text.toString().replace("\n", " "));
    }

    private void screen() {
        if (mActivities.isEmpty()) {
            System.out.println("screen: nothing shown");
            return;
        }
        Activity activity = top().get();
        System.out.println("screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog still showing is printed with the screen under it.
        if (dialog != null && dialog.isShowing()) {
            printDialog(dialog);
        }
    }

    private void print(View view, boolean shown) {
        // Once any ancestor is not VISIBLE, every view below it is printed as hidden.
        shown &= view.getVisibility() == View.VISIBLE;
        // Only views whose id is a resource of the app are printed; framework ids and ids with no
        // resource name are skipped, the latter through resourcePackage returning null.
        if (view.getId() > 0 && mApp.getPackageName().equals(resourcePackage(view.getId()))) {
            StringBuilder text = new StringBuilder("  ").append(mApp.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                // Newlines are escaped as \n to keep each view on one line.
                text.append(": \"").append(((TextView) view).getText().toString().replace("\n", "\\n")).append('"');
            }
            if (view instanceof Checkable) {
                text.append(((Checkable) view).isChecked() ? " (checked)" : " (unchecked)");
            }
            System.out.println(text.append(shown ? "" : " (hidden)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }

    private String resourcePackage(int id) {
        try {
            return mApp.getResources().getResourcePackageName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        // JUnit runs in a daemon thread: Robolectric's main thread inherits it, so the JVM ends
        // at "quit" or when standard input does.
        final Result[] result = new Result[1];
        // A one-slot array lets the lambda hand back the result.
        Thread runner = new Thread(() -> result[0] = JUnitCore.runClasses(Start.class), "start");
        runner.setDaemon(true);
        runner.start();
        runner.join();
        for (Failure failure : result[0].getFailures()) {
            System.out.println("failure: " + failure.getTrace());
        }
        // Exits 0 when run completed without failure, otherwise 1 after the failures' traces.
        System.exit(result[0].wasSuccessful() ? 0 : 1);
    }
}
