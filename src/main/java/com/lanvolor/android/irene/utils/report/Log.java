/*
 * Static front end that writes to the Android log and optionally to BugReport. Every level method
 * funnels into invoke, which builds the text from an optional caller-location prefix and the
 * message. It puts a level letter in front when reportMessageTypeEnabled is set and sends the
 * result to the matching android.util.Log call. The same text reaches BugReport only when
 * reportToFileEnabled is set and its level is in messageTypes. The flags and messageTypes are
 * public mutable statics shared by all callers.
 */
package com.lanvolor.android.irene.utils.report;

import android.text.TextUtils;

import com.lanvolor.android.irene.utils.DateUtils;

import java.util.EnumSet;

public class Log {

    /**
     * All three flags start false, so by default there is no location prefix, no level letter and
     * no file reporting.
     */
    public static boolean reportLocationEnabled;
    public static boolean reportToFileEnabled;
    public static boolean reportMessageTypeEnabled;

    private static final String TAG = Log.class.getName();

    /**
     * Holds every level by default. Removing a level stops only its file reporting, not its
     * Android log output.
     */
    public static EnumSet<MessageType> messageTypes = EnumSet.allOf(MessageType.class);

    public enum MessageType {d, i, e, v, w}

    private static void invoke(String tag, final Object message, MessageType messageType) {
        // message must be a String or null, since it is cast; null becomes "null". The level
        // letter is added in front of the location, giving text such as "e:[time: Foo:bar:12]:
        // msg".
        String toLog = (reportLocationEnabled ? getLocation() : "") + (String) message;
        switch (messageType) {
            case d:
                toLog = reportMessageTypeEnabled ? "d:" + toLog : toLog;
                android.util.Log.d(tag, toLog);
                break;
            case i:
                toLog = reportMessageTypeEnabled ? "i:" + toLog : toLog;
                android.util.Log.i(tag, toLog);
                break;
            case e:
                toLog = reportMessageTypeEnabled ? "e:" + toLog : toLog;
                android.util.Log.e(tag, toLog);
                break;
            case v:
                toLog = reportMessageTypeEnabled ? "v:" + toLog : toLog;
                android.util.Log.v(tag, toLog);
                break;
            case w:
                toLog = reportMessageTypeEnabled ? "w:" + toLog : toLog;
                android.util.Log.w(tag, toLog);
                break;
        }
        // The text sent here is the same text passed to the Android log, prefixes included.
        if (reportToFileEnabled && Log.messageTypes.contains(messageType)) {
            BugReport.getInstance().report(toLog);
        }
    }

    public static void d(String tag, Object message) {
        invoke(tag, message, MessageType.d);
    }

    public static void d(Object message) {
        // The one-argument overloads use this class's name as the tag.
        invoke(TAG, message, MessageType.d);
    }

    public static void i(String tag, Object message) {
        invoke(tag, message, MessageType.i);
    }

    public static void i(Object message) {
        invoke(TAG, message, MessageType.i);
    }

    public static void e(String tag, Object message) {
        invoke(tag, message, MessageType.e);
    }

    public static void e(Object message) {
        invoke(TAG, message, MessageType.e);
    }

    public static void v(String tag, Object message) {
        invoke(tag, message, MessageType.v);
    }

    public static void v(Object message) {
        invoke(TAG, message, MessageType.v);
    }

    public static void w(String tag, Object message) {
        invoke(tag, message, MessageType.w);
    }

    public static void w(Object message) {
        invoke(TAG, message, MessageType.w);
    }

    // Finds the first stack frame outside this class, i.e. the caller of the logging method.
    private static String getLocation() {
        final String className = Log.class.getName();
        final StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        boolean found = false;
        // Earlier frames, such as getStackTrace itself, are skipped until a Log frame is found.
        // Any class name starting with this class's name, nested classes included, counts as a Log
        // frame.
        for (int i = 0; i < traces.length; i++) {
            StackTraceElement trace = traces[i];
            try {
                if (found) {
                    if (!trace.getClassName().startsWith(className)) {
                        // If the class cannot be loaded, the exception is swallowed and the search
                        // moves on to the next frame. If no frame qualifies, "[]: " is returned.
                        Class<?> elementClass = Class.forName(trace.getClassName());
                        return "[" + getTime() + ": " + getClassName(elementClass) + ":" + trace.getMethodName() + ":" + trace.getLineNumber() + "]: ";
                    }
                } else if (trace.getClassName().startsWith(className)) {
                    found = true;
                    continue;
                }
            } catch (ClassNotFoundException e) {
            }
        }
        return "[]: ";
    }

    private final static String getTime() {
        return DateUtils.getLogTime();
    }

    /**
     * Anonymous classes have an empty simple name, so the method climbs to the enclosing class; an
     * anonymous Runnable inside Foo yields "Foo".
     */
    private final static String getClassName(Class<?> c) {
        if (c != null) {
            if (!TextUtils.isEmpty(c.getSimpleName())) {
                return c.getSimpleName();
            }
            return getClassName(c.getEnclosingClass());
        }
        return "";
    }
}
