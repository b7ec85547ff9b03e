/*
 * Collects log messages in one process-wide instance. Each message can be kept in memory, is
 * passed to registered listeners, and is appended to one log file named when the instance is
 * created. report calls commit on the caller's thread, then queues the file append on a
 * single-thread executor. The first task that lists the directory also deletes files in it last
 * modified more than a month ago. getRecords and size read the in-memory list, which fills only
 * after setCollectRecords(true), and read returns the file's current contents.
 */
package com.lanvolor.android.irene.utils.report;

import com.lanvolor.android.irene.utils.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BugReport {

    private static final String TAG = BugReport.class.getName();
    /**
     * The path is relative, so it resolves against the process working directory.
     */
    private final static File logDir = new File("mnt/sdcard/com.lanvolor.android.irene");
    private static final BugReport INSTANCE = new BugReport();
    /**
     * Computed once per instance, so every report of this process goes to the same file, named by
     * when the singleton was created.
     */
    private final String nameLogFile = generateFileName();
    private ArrayList<String> mRecords = new ArrayList<String>();
    private HashSet<BugReportListener> mListeners = new HashSet<BugReportListener>();
    /**
     * False by default, so nothing is kept in memory until setCollectRecords(true).
     */
    private boolean mCollectRecords = false;
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor();
    /**
     * Cleared only after a successful directory listing, so if listFiles returns null the cleanup
     * is tried again on the next report.
     */
    private boolean mClearDeprecatedLogs = true;

    /**
     * The start is clamped into 0..size-1 and the (exclusive) end into 0..size. On an empty list,
     * or when end lands below start (offset 4, size -2 gives end 2), subList throws and an empty
     * list is returned. The result is a copy.
     */
    public final ArrayList<String> getRecords(int offsetLines, int sizeLines) {
        int start = offsetLines;
        int end = offsetLines + sizeLines;
        // Example: with 10 records, offset 8 and size 5 give start 8 and end 13, and end is
        // clamped to 10, so two records are returned.
        int maxSize = mRecords.size() - 1;
        start = (start < 0) ? 0 : start;
        start = (start > maxSize) ? maxSize : start;
        end = (end < 0) ? 0 : end;
        end = (end > mRecords.size()) ? mRecords.size() : end;

        try {
            return new ArrayList<String>(mRecords.subList(start, end));
        } catch (IndexOutOfBoundsException e) {
            // This is the package's own Log, so when file reporting is on, this error is itself
            // reported.
            Log.e(TAG, e.toString());
            return new ArrayList<String>();
        }
    }

    public int size() {
        return mRecords.size();
    }

    public void addListener(BugReportListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(BugReportListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * Runs on the caller's thread, so listeners are notified before the file write is queued.
     * While collecting, message must be a String because of the cast.
     */
    private void commit(final Object message) {
        if (mCollectRecords) {
            mRecords.add((String) message);
        }

        for (BugReportListener listener : mListeners) {
            listener.onReport(message);
        }
    }

    public void setCollectRecords(boolean set) {
        // Setting the same value again does nothing. Turning collection off discards every kept
        // record.
        if (mCollectRecords == set) {
            return;
        }
        mCollectRecords = set;
        if (!mCollectRecords) {
            mRecords.clear();
        }
    }

    public static BugReport getInstance() {
        return INSTANCE;
    }

    public void report(final Object message) {
        commit(message);
        // File work runs on one writer thread in report order, so the caller does not wait on disk
        // I/O.
        mWriter.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        if (mClearDeprecatedLogs) {
                            File[] files = logDir.listFiles();
                            if (files != null) {
                                // The cutoff is now minus one calendar month, and every older file
                                // in the directory is deleted, whatever its name.
                                Calendar calendar = Calendar.getInstance();
                                calendar.add(Calendar.MONTH, -1);
                                long oldestTime = calendar.getTimeInMillis();
                                for (File file : files) {
                                    if (file.lastModified() < oldestTime) {
                                        file.delete();
                                    }
                                }
                                mClearDeprecatedLogs = false;
                            } else {
                                Log.w(TAG, "Fault clearing deprecated files fault. Files is null.");
                            }
                        }
                        // Each message is written as its own line.
                        IoUtils.writeToFile(message + "\n", logDir, nameLogFile);
                    }
                }
        );
    }

    public String generateFileName() {
        // The pattern is two-digit year, month and day, a dash, then 24-hour hours, minutes and
        // seconds, so names sort by creation time.
        SimpleDateFormat format = new SimpleDateFormat("yyMMdd-HHmmss");
        return String.format("irene_%s.log", format.format(Calendar.getInstance().getTime()));
    }

    /**
     * Returns an empty string if the file is missing or unreadable, for example before the first
     * queued write has run. Messages still queued on the writer are not included.
     */
    public String read() {
        StringBuilder stringBuilder = new StringBuilder();
        File log = new File(logDir, nameLogFile);
        if (log.exists() && log.canRead()) {
            try {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(log));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                    stringBuilder.append("\n");
                }
                bufferedReader.close();
            } catch (IOException e) {
                // An IOException partway through keeps the lines already appended. The reader is
                // not closed on this path.
                Log.e(TAG, e.toString());
            }
        }
        return stringBuilder.toString();
    }
}
