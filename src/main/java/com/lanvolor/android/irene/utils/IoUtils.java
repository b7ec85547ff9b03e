package com.lanvolor.android.irene.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

    private static final String TAG = IoUtils.class.getName();

    /**
     * Reads the whole file as UTF-8 and parses it as one JSON object. A missing or unreadable file
     * throws IOException, text that is not a JSON object throws JSONException.
     */
    public static JSONObject loadJSONFromFile(String path) throws IOException, JSONException {
        InputStream inputStream = new FileInputStream(path);
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            return new JSONObject(outputStream.toString("UTF-8"));
        } finally {
            inputStream.close();
        }
    }

    /**
     * Appends text to dir/fileName, creating the folder when missing. BugReport calls this from its
     * report thread, so failures go to android.util.Log only: utils.report.Log may report to a file
     * again, through this method.
     */
    public static void writeToFile(String text, File dir, String fileName) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            android.util.Log.e(TAG, "Cannot create folder " + dir.getAbsolutePath());
            return;
        }
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(new File(dir, fileName), true);
            outputStream.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            android.util.Log.e(TAG, e.toString());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    android.util.Log.e(TAG, e.toString());
                }
            }
        }
    }
}
