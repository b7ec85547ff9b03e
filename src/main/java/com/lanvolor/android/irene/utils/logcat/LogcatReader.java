/*
 * Captures the current logcat buffer as a list of lines by running the logcat command and reading
 * its standard output.
 */
package com.lanvolor.android.irene.utils.logcat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class LogcatReader {
    public ArrayList<String> read() {
        ArrayList<String> logcatList = new ArrayList<String>();
        try {
            // -d makes logcat dump and exit, so the read loop ends. On any failure the trace is
            // printed and the lines read so far are returned.
            Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-vtime", "" });

            BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(process.getInputStream()));
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                logcatList.add(line);
            }
            bufferedReader.close();
            process.destroy();


        } catch (Exception e) {
            e.printStackTrace();
        }
        return logcatList;
    }
}
