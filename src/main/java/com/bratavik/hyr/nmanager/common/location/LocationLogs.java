/*
 * Writes text lines to files in a log folder under the app's root path, and clears them again.
 * Both methods are synchronized on the class, so appends from different threads and a clear never
 * overlap.
 */
package com.bratavik.hyr.nmanager.common.location;

import android.content.Context;

import com.bratavik.hyr.nmanager.common.constant.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 定位日志：写在应用目录下的 log 文件夹中
 */
public class LocationLogs {

    public static final String LOG_PATH = Constants.APP_ROOT_PATH + "log/";

    /**
     * Appends msg as one line to the file fileName in the log folder.
     */
    public static synchronized void writeSDText(String fileName, String msg, Context context) {
        File dir = new File(LOG_PATH);
        dir.mkdirs();
        try {
            // The true flag opens the file in append mode, so each call adds msg and a newline
            // after the existing content. A failed write is only printed.
            FileOutputStream out = new FileOutputStream(new File(dir, fileName), true);
            out.write((msg + "\n").getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every log file.
     */
    public static synchronized void clearLogs() {
        // listFiles returns null when the folder does not exist yet, and the check below covers
        // that case.
        File[] files = new File(LOG_PATH).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
