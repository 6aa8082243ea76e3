/*
 * Appends one timestamped line to a file, opening and closing the file on every call. The method
 * is synchronized so lines from different threads don't interleave.
 */
package com.qihoo.livecloud.tools;

import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Second sink of Logger: while cloud control turns file logging on (common.write_file_log), each
 * line is appended to java.log in the SDK log directory.
 */
public class LogUtil {
    static final String FILE_NAME = "java.log";

    public static synchronized void log(String tag, String msg) {
        // Checked first, so nothing touches the disk while file logging is off.
        if (!Logger.LOG_WRITE_FILE_LOG_ENABLE) {
            return;
        }
        String dir = LogEntry.getLogDir();
        // If there is no log directory yet, the line is dropped.
        if (TextUtils.isEmpty(dir)) {
            return;
        }
        FileWriter writer = null;
        try {
            // The true flag opens the file in append mode. Any IO error drops the line without
            // throwing, so logging never fails the caller.
            writer = new FileWriter(new File(dir, FILE_NAME), true);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + tag + " " + msg + "\n");
        } catch (Exception ignored) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
