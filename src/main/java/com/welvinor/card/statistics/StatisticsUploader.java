/*
 * Sends AB-test ids to the statistics server as form-encoded POSTs through one shared instance,
 * queuing each upload on one worker thread. The caller gets no result. A non-200 status and an I/O
 * error each end in a warning in the log.
 */
package com.welvinor.card.statistics;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads statistics to the server named by the system property "statistics.server", off the
 * caller's thread. A failed upload is logged, not thrown.
 */
public class StatisticsUploader {
    public static final String TAG = StatisticsUploader.class.getSimpleName();
    private static StatisticsUploader instance;
    /**
     * One thread, so uploads go out one at a time in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The context is not read; synchronized so that two first callers cannot create two instances.
     */
    public static synchronized StatisticsUploader getInstance(Context context) {
        if (instance == null) {
            instance = new StatisticsUploader();
        }
        return instance;
    }

    public void uploadAbtestId(boolean upgradeUser, int abtestId) {
        // For example, id 7 with upgradeUser false gives abtest_id=7&upgrade_user=false.
        final String body = "abtest_id=" + abtestId + "&upgrade_user=" + upgradeUser;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // The property is read at each upload, so a server address set after the
                    // instance exists is still used.
                    connection = (HttpURLConnection) new URL(System.getProperty("statistics.server",
                            "http://localhost:8376/statistics")).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes("UTF-8"));
                    }
                    // Reading the status sends the request and waits for the answer; an unexpected
                    // status is only logged and the upload is not retried.
                    int status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        Log.w(TAG, "uploadAbtestId: status " + status + " for " + body);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "uploadAbtestId failed for " + body, e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
