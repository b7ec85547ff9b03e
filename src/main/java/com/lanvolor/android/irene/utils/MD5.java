package com.lanvolor.android.irene.utils;

import com.lanvolor.android.irene.utils.report.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    private static final String TAG = MD5.class.getName();

    /**
     * True when the file's MD5 in hex equals md5, ignoring case. False when md5 is null or empty,
     * or the file cannot be read.
     */
    public static boolean checkMD5(String md5, File file) {
        if (md5 == null || md5.isEmpty() || file == null) {
            return false;
        }
        String fileMD5 = calculateMD5(file);
        return fileMD5 != null && fileMD5.equalsIgnoreCase(md5);
    }

    // Lower-case hex MD5 of the file, or null when it cannot be read.
    private static String calculateMD5(File file) {
        InputStream inputStream = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            inputStream = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : digest.digest()) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return null;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.toString());
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }
}
