/*
 * Downloads one named file over a URL connection into the app's private files directory on a new
 * thread, and records the outcome in a volatile status that callers poll with
 * GetRemoteDownloadStatus. The remote name is appended straight after the server string resource,
 * with no separator added. The status turns to waiting when a download starts and to success or
 * failed when the thread ends.
 */
package com.rentavia.AX_DSP;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a file of the vehicle-list server (its address is the vehicle_list_server string)
 * into the app's files on a worker thread.
 */
public class FtpHandler {

    enum REMOTE_DOWNLOAD_STATUS {
        REMOTE_DOWNLOAD_WAITING,
        REMOTE_DOWNLOAD_SUCCESS,
        REMOTE_DOWNLOAD_FAILED
    }

    private static final int TIME_OUT = 10000;   // ms

    private final Context context;
    /**
     * Starts as FAILED, so a poll before any download reports failure rather than waiting;
     * volatile so the caller's thread sees the worker thread's write.
     */
    private volatile REMOTE_DOWNLOAD_STATUS status = REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_FAILED;

    FtpHandler(Context context) {
        this.context = context;
    }

    void DownloadFileInBackground(String remote_name, String local_name) {
        status = REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_WAITING;
        new Thread(() -> {
            try {
                URLConnection connection = new URL(context.getString(R.string.vehicle_list_server) + remote_name).openConnection();
                connection.setConnectTimeout(TIME_OUT);
                connection.setReadTimeout(TIME_OUT);
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(new File(context.getFilesDir(), local_name))) {
                    byte[] buffer = new byte[4096];
                    // read returns -1 at end of stream, which ends the loop; each chunk is written
                    // up to the count actually read, so a short last read writes no stale buffer
                    // bytes.
                    for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) out.write(buffer, 0, count);
                }
                status = REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_SUCCESS;
            } catch (IOException e) {
                status = REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_FAILED;
            }
        }).start();
    }

    REMOTE_DOWNLOAD_STATUS GetRemoteDownloadStatus() {
        return status;
    }
}
