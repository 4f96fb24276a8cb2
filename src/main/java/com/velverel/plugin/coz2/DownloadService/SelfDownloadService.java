package com.velverel.plugin.coz2.DownloadService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a SelfDownloadThread for the files of ACTION_DOWNLOAD_UPDATE and passes the thread's
 * progress and errors on to the app as broadcasts.
 */
public class SelfDownloadService extends Service {

    private SelfDownloadThread mThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from restarting the service with a null intent, which
        // this line would not survive.
        String action = intent.getAction();
        if ("ACTION_DOWNLOAD_UPDATE".equals(action)) {
            startDownload(intent.getStringExtra("EXT_DOWNLOAD_FILES"));
        } else if ("ACTION_DOWNLOAD_PROGRESS".equals(action)) {
            // Relayed under the same action, with the extras renamed to total and finish.
            Intent progress = new Intent("ACTION_DOWNLOAD_PROGRESS");
            progress.putExtra("total", intent.getIntExtra("EXTRA_DOWNLOAD_TOTAL", 0));
            progress.putExtra("finish", intent.getIntExtra("EXTRA_DOWNLOAD_FINISHED", 0));
            broadcast(progress);
        } else if ("ACTION_DOWNLOAD_ERROR".equals(action)) {
            sendError(intent.getStringExtra("EXTRA_ERROR_REASON"));
        }
        // A killed service is not restarted, so the download stops until the app starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mThread != null) {
            mThread.stopThread();
        }
        super.onDestroy();
    }

    // Each entry is [path, url, md5, size]; the path is the name the thread writes to.
    private void startDownload(String json) {
        // One bad entry fails the whole list. No new thread starts, and a running one keeps going.
        List<DownloaderFile> files = new ArrayList<>();
        try {
            JSONArray entries = new JSONArray(json);
            for (int i = 0; i < entries.length(); i++) {
                JSONArray entry = entries.getJSONArray(i);
                files.add(new DownloaderFile(entry.getString(0), entry.getString(1),
                        entry.getString(2), entry.getInt(3)));
            }
        } catch (JSONException e) {
            sendError("bad download list");
            return;
        }
        // Only one thread at a time: a new list stops the running one first.
        if (mThread != null) {
            mThread.stopThread();
        }
        mThread = new SelfDownloadThread(this, files);
        mThread.start();
    }

    private void sendError(String reason) {
        Intent error = new Intent("ACTION_DOWNLOAD_ERROR");
        error.putExtra("reason", reason);
        broadcast(error);
    }

    // The plugin's receiver is not exported, so the broadcast is addressed to this app.
    private void broadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
