/*
 * Checks a set of game data files on disk against their expected MD5 sums and downloads the
 * missing or mismatched ones, reporting results back through PluginUtils. Each request runs in two
 * steps under one request code. First a check pass (CheckerTask) marks each file verified or
 * pending and reports what must be downloaded. Then a start pass hands pending .obb files to the
 * expansion-file downloader service and all other pending files to SelfDownloadService. Progress
 * from both services is merged into one total/finish event, and each service's completion triggers
 * recheckDownloadResults, which answers with the verified files once nothing is pending.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.coz2.DownloadService.DownloaderFile;
import com.velverel.plugin.coz2.DownloadService.GpDownloaderService;
import com.velverel.plugin.coz2.DownloadService.SelfDownloadService;
import com.velverel.plugin.helper.MoYuLog;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Our download plugin.
 */

public class PluginFileDownloader implements InterfacePlugin, IDownloaderClient {

    private static final String TAG_FILE_DOWNLOADER = "PluginFileDownloader";

    /**
     * Directory for ordinary (non-.obb, non-patch) files, always stored with a trailing separator
     * by sendCommand.
     */
    private String _myFilePath;
    /**
     * Files of the current request, rebuilt on each check; CheckerTask also appends inner and
     * discovered files here, so it is the list every later step walks.
     */
    private ArrayList<DownloaderFile> _allDownloadFiles = new ArrayList<>();
    /**
     * Files from changeConfigs that are always checked as well; entries accumulate across calls
     * and are never cleared.
     */
    private ArrayList<DownloaderFile> _innerDownloadFiles = new ArrayList<>();

    /**
     * Request code of the request in progress, or -1 when idle; any value of 0 or more makes
     * sendCommand reject new requests.
     */
    private int curRequestCode = -1;
    /**
     * Captured once at construction, so the plugin must be created after the main activity is set.
     */
    private Activity mContext = PluginUtils.getInstance().getMainActivity();
    /**
     * Guards against starting the expansion downloader twice; it is cleared on failure or before a
     * forced restart.
     */
    private boolean googleServiceStarted = false;
    private boolean selfServiceStarted = false;

    // services
    private IStub mDownloaderClientStub = null;
    /**
     * Proxy to the expansion downloader service, set in onServiceConnected.
     */
    private IDownloaderService mRemoteService = null;

    // sizes
    private int totalDownloadSize = 0;
    /**
     * Byte totals of pending files, split into .obb (Google) and other files; both finish counters
     * are offsets against these totals.
     */
    private int totalGoogleSize = 0;
    private int finishDownloadSize = 0;
    private int finishGoogleSize = 0;

    @Override public String getPluginInfo() {
        return "Our download plugin; code by devteam.";
    }

    @Override public int getPluginFunc() {
        return 16;
    }

    @Override public void setDebugMode(final boolean on) {
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Each "files" entry is a JSON array read as three strings at positions 0 to 2 and an int at
     * position 3, passed in the DownloaderFile constructor's order.
     */
    @Override public void changeConfigs(final JSONObject configs) {
        if (configs.has("files")) {
            JSONArray _files = configs.optJSONArray("files");
            for (int i = 0; i < _files.length(); i++) {
                JSONArray entry = _files.optJSONArray(i);
                DownloaderFile file = new DownloaderFile(entry.optString(0), entry.optString(1),
                        entry.optString(2), entry.optInt(3));
                _innerDownloadFiles.add(file);
            }
        }
        if (configs.has("secret")) {
            // The "secret" value becomes the public key used by the expansion downloader service.
            GpDownloaderService.setBase64PublicKey(configs.optString("secret"));
        }
    }

    @Override public void sendCommand(int requestCode, int command, final JSONObject data) {
        // Only one request runs at a time; a second request is answered at once with code 2 and
        // the running one is not touched.
        if (curRequestCode >= 0) {
            // busy with another request
            PluginUtils.onPluginResultAsync(requestCode, 2, null);
            return;
        }
        switch (command) {
            case 4: {
                // Only command 4 claims the request slot; other commands fall through the switch
                // and are ignored.
                curRequestCode = requestCode;
                int rtype = data.optInt("rtype");
                if (rtype == 1) {
                    _myFilePath = data.optString("path");
                    // Normalises the path so getFilePath can append a bare name, for example
                    // "/data/x" becomes "/data/x/".
                    if (!_myFilePath.endsWith(File.separator)) {
                        _myFilePath += File.separator;
                    }
                    JSONArray _files = data.optJSONArray("files");
                    _allDownloadFiles.clear();
                    for (int i = 0; i < _files.length(); i++) {
                        JSONArray entry = _files.optJSONArray(i);
                        DownloaderFile file = new DownloaderFile(entry.optString(0), entry.optString(1),
                                entry.optString(2), entry.optInt(3));
                        _allDownloadFiles.add(file);
                    }
                    // The check runs off the UI thread and sends its own result, then frees the
                    // request slot.
                    new CheckerTask().execute();
                } else if (rtype == 2) {
                    boolean startGoogle = false;
                    boolean startSelf = false;
                    for (DownloaderFile file : _allDownloadFiles) {
                        if (file.getState() == 1) {
                            if (file.getFileName().endsWith(".obb")) {
                                startGoogle = true;
                            } else {
                                startSelf = true;
                            }
                        } else if (file.getState() == -1) {
                            String _filePath = getFilePath(file.getFileName());
                            File _file = new File(_filePath);
                            if (_file.exists()) {
                                // Files in state -1 are deleted from disk before any download
                                // starts.
                                _file.delete();
                            }
                        }
                    }
                    if (startGoogle) {
                        startGoogleService();
                    }
                    if (startSelf) {
                        startOurService();
                    }
                    if (!(startGoogle || startSelf)) {
                        // When nothing is pending, the verified list is returned right away;
                        // otherwise progress starts at "0" and the result comes later from the
                        // services' callbacks.
                        returnOkFiles();
                    } else {
                        VelverelActivity.sendEvent(5, 3, "0");
                    }
                }
                break;
            }
        }
    }

    // check for pending download progress
    private void recheckDownloadResults(boolean checkGoogle) {
        boolean redownload = false;
        boolean ourDownload = false;
        for (DownloaderFile file : _allDownloadFiles) {
            if (file.getState() != 1) {
                continue;
            }
            String _filePath = getFilePath(file.getFileName());
            // The comparison picks the checked kind: .obb files when checkGoogle is true, all
            // others when it is false.
            if (file.getFileName().endsWith(".obb") == checkGoogle) {
                // for files of the checked service, verify with md5
                if (new File(_filePath).exists() && DownloaderFile.md5sum(_filePath).equals(file.getMd5())) {
                    file.setState(0);
                    continue;
                } else {
                    // A failed file of the checked kind forces a restart of that service below,
                    // and it still counts as pending.
                    redownload = true;
                }
            }
            // some files are still pending, do not return yet
            ourDownload = true;
        }
        if (redownload) {
            if (checkGoogle) {
                // The started flag is cleared first, because the start methods return early while
                // it is set.
                googleServiceStarted = false;
                startGoogleService();
            } else {
                selfServiceStarted = false;
                startOurService();
            }
        }
        if (!ourDownload) {
            returnOkFiles();
        }
    }

    /**
     * Sends the verified files with code 0 and frees the request slot. .obb and patch*.pkg entries
     * are given as full paths, and other files by bare name; a JSON error is sent as code 4
     * instead.
     */
    private void returnOkFiles() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray okFiles = new JSONArray();
            for (DownloaderFile file : _allDownloadFiles) {
                if (file.getState() != 0) {
                    continue;
                }
                String fileName = file.getFileName();
                if (fileName.endsWith(".obb") || (fileName.startsWith("patch") && fileName.endsWith(".pkg"))) {
                    okFiles.put(getFilePath(fileName));
                } else {
                    okFiles.put(fileName);
                }
            }
            jsonObject.put("okFiles", okFiles);
            PluginUtils.onPluginResultAsync(curRequestCode, 0, jsonObject.toString());
            curRequestCode = -1;
        } catch (JSONException e) {
            e.printStackTrace();
            PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
            curRequestCode = -1;
        }
    }

    @Override public void onLifeCycle(final InterfacePlugin.ActivityLifeCycle cycle,
                                      final Bundle bundle) {
        switch (cycle) {
            case Start:
                // Start and Stop are paired. The downloader stub is reconnected and the
                // self-service receiver is registered again only while that service is marked
                // started, matching the disconnect and unregister done on Stop.
                if (googleServiceStarted && mDownloaderClientStub != null) {
                    mDownloaderClientStub.connect(mContext);
                }
                if (selfServiceStarted && mReceiver != null) {
                    registerSelfServiceReceiver();
                }
                break;
            case Stop:
                if (googleServiceStarted && mDownloaderClientStub != null) {
                    mDownloaderClientStub.disconnect(mContext);
                }
                if (selfServiceStarted && mReceiver != null) {
                    mContext.unregisterReceiver(mReceiver);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the check on a background thread in three passes: the request's files, then inner files
     * whose names have not been seen yet, then any data6.pkg to data50.pkg already on disk. It
     * then builds the reply.
     */
    private class CheckerTask extends AsyncTask<Void, Integer, Void> {
        @Override protected Void doInBackground(final Void... params) {
            // count all download files
            int fileCount = _allDownloadFiles.size() + _innerDownloadFiles.size() + 1;
            HashMap<String, Integer> allFiles = new HashMap<>();
            int fileIndex = 0;
            for (DownloaderFile file : _allDownloadFiles) {
                String _filePath = getFilePath(file.getFileName());
                if (new File(_filePath).exists() && DownloaderFile.md5sum(_filePath).equals(file.getMd5())) {
                    // The map records names already handled so later passes skip duplicates;
                    // values 1, 3 and 2 mark verified, pending and found-on-disk files.
                    allFiles.put(file.getFileName(), 1);
                } else {
                    allFiles.put(file.getFileName(), 3);
                    file.setState(1);
                }
                ++fileIndex;
                publishProgress((fileIndex * 100) / fileCount);
            }
            // check inner files not already listed
            for (DownloaderFile file : _innerDownloadFiles) {
                // Dedupes by name: an inner file that repeats a listed file, or an earlier inner
                // entry, is skipped and not appended again.
                if (!allFiles.containsKey(file.getFileName())) {
                    String _filePath = getFilePath(file.getFileName());
                    if (new File(_filePath).exists() && DownloaderFile.md5sum(_filePath).equals(file.getMd5())) {
                        allFiles.put(file.getFileName(), 1);
                        // The same inner file may have been pending at an earlier check.
                        file.setState(0);
                    } else {
                        allFiles.put(file.getFileName(), 3);
                        file.setState(1);
                    }
                    // add to all files list
                    _allDownloadFiles.add(file);
                }
                ++fileIndex;
                publishProgress((fileIndex * 100) / fileCount);
            }
            // check data6.pkg ~ data50.pkg
            for (int i = 6; i <= 50; i++) {
                String fileName = String.format(Locale.US, "data%d.pkg", i);
                if (!allFiles.containsKey(fileName)) {
                    String _filePath = getFilePath(fileName);
                    if (new File(_filePath).exists()) {
                        // Files found this way are added with no MD5, URL or size; only their
                        // presence is recorded.
                        allFiles.put(fileName, 2);
                        DownloaderFile file = new DownloaderFile(fileName, null, null, 0);
                        _allDownloadFiles.add(file);
                    }
                }
            }
            publishProgress(100);
            JSONObject jsonObject = new JSONObject();
            try {
                JSONArray downloads = new JSONArray();
                JSONArray okFiles = new JSONArray();
                // Totals are reset and then summed over state 1 files only, so the progress totals
                // cover just what is pending.
                totalDownloadSize = totalGoogleSize = 0;
                for (DownloaderFile file : _allDownloadFiles) {
                    String _fileName = file.getFileName();
                    // Any state other than 0 lists the file as a download, and only state 0 files
                    // go into okFiles.
                    if (file.getState() != 0) {
                        downloads.put(_fileName);
                    } else {
                        if (_fileName.endsWith(".obb") || (_fileName.startsWith("patch") && _fileName.endsWith(".pkg"))) {
                            okFiles.put(getFilePath(_fileName));
                        } else {
                            okFiles.put(_fileName);
                        }
                    }
                    if (file.getState() == 1) {
                        if (file.getFileName().endsWith(".obb")) {
                            totalGoogleSize += file.getFileSize();
                        } else {
                            totalDownloadSize += file.getFileSize();
                        }
                    }
                }
                // The reply has either downloadSize with the files to fetch, or downloadSize 0
                // with okFiles, never both.
                if (totalDownloadSize + totalGoogleSize > 0 || downloads.length() > 0) {
                    jsonObject.put("downloadSize", totalDownloadSize + totalGoogleSize);
                    jsonObject.put("files", downloads);
                } else {
                    jsonObject.put("downloadSize", 0);
                    jsonObject.put("okFiles", okFiles);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The result is sent even if a JSON error left the object partly filled.
            PluginUtils.onPluginResultAsync(curRequestCode, 0, jsonObject.toString());
            curRequestCode = -1;
            return null;
        }

        /**
         * Progress is forwarded as a percentage string on the GL thread.
         */
        @Override protected void onProgressUpdate(final Integer... values) {
            super.onProgressUpdate(values);
            final Integer progress = values[0];
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override public void run() {
                    VelverelActivity.sendEvent(5, 3, progress.toString());
                }
            });
        }
    }

    /**
     * Maps a configured name to its path on disk. For ".obb" the name is split on dots, so
     * "main.3.obb" gives main true and version 3, and the library builds the expansion file's save
     * path. patch*.pkg goes under the library's save directory, and every other name goes under
     * _myFilePath.
     */
    private String getFilePath(String fileName) {
        if (fileName.endsWith(".obb")) {
            // file for expansion
            String[] _parts = fileName.split("\\.");
            boolean main = _parts[0].equals("main");
            // The second dot-separated part must be an integer; otherwise parseInt throws.
            int version = Integer.parseInt(_parts[1]);
            fileName = Helpers.getExpansionAPKFileName(mContext, main, version);
            return Helpers.generateSaveFileName(mContext, fileName);
        } else if (fileName.startsWith("patch") && fileName.endsWith(".pkg")) {
            return Helpers.getSaveFilePath(mContext) + File.separator + fileName;
        } else {
            return _myFilePath + fileName;
        }
    }

    /**
     * Runs on the UI thread; the started flag is checked there, so repeated calls queue but only
     * the first one starts the service.
     */
    private void startGoogleService() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                if (googleServiceStarted) {
                    return;
                }
                try {
                    Intent launchIntent = mContext.getIntent();
                    // Rebuilds an intent to reopen this activity with the launch intent's action
                    // and categories, for the download notification to use.
                    Intent intentToLaunchThisActivityFromNotification = new Intent(mContext, mContext.getClass());
                    intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
                    if (launchIntent.getCategories() != null) {
                        for (String category : launchIntent.getCategories()) {
                            intentToLaunchThisActivityFromNotification.addCategory(category);
                        }
                    }
                    // Build PendingIntent used to open this activity from notification
                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // Request to start the download
                    int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mContext, pendingIntent, GpDownloaderService.class);
                    // Marked started before the result is checked, so a NO_DOWNLOAD_REQUIRED
                    // outcome does not start it again within this request.
                    googleServiceStarted = true;
                    if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                        // The library found nothing to fetch, so the .obb files are verified right
                        // away instead of waiting for a completion callback.
                        recheckDownloadResults(true);
                        return;
                    }
                    if (mDownloaderClientStub == null) {
                        // a download is required, connect the client stub to receive progress
                        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(PluginFileDownloader.this, GpDownloaderService.class);
                        mDownloaderClientStub.connect(mContext);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts SelfDownloadService for pending non-.obb files, on the UI thread and at most once
     * while the flag is set.
     */
    private void startOurService() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                if (selfServiceStarted) {
                    return;
                }
                Intent launchIntent = mContext.getIntent();
                Intent intentToLaunchThisActivityFromNotification = new Intent(mContext, mContext.getClass());
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }
                // Build PendingIntent used to open this activity from notification
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Intent intent = new Intent();
                intent.setClassName(mContext.getPackageName(), SelfDownloadService.class.getName());
                // start download service
                intent.putExtra("EXT_PENDING_INTENT", pendingIntent);
                // set download packages
                JSONArray downloads = new JSONArray();
                for (DownloaderFile file : _allDownloadFiles) {
                    if (file.getState() == 1 && !file.getFileName().endsWith(".obb")) {
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(getFilePath(file.getFileName()));
                        jsonArray.put(file.getDownloadUrl());
                        jsonArray.put(file.getMd5());
                        jsonArray.put(file.getFileSize());
                        downloads.put(jsonArray);
                    }
                }
                intent.putExtra("EXT_DOWNLOAD_FILES", downloads.toString());
                intent.setAction("ACTION_DOWNLOAD_UPDATE");
                // A failed start is only logged; the flag is still set, and progress then depends
                // on the service's broadcasts.
                if (mContext.startService(intent) == null) {
                    MoYuLog.i("start service error!");
                }
                selfServiceStarted = true;
                // The receiver is made when none is. On later lifecycle starts it is registered
                // again, after Stop has unregistered it.
                if (mReceiver == null) {
                    mReceiver = new SelfServiceReceiver();
                    registerSelfServiceReceiver();
                }
            }
        });
    }

    /**
     * Listens for the service's progress and error broadcasts. From API 33 an export flag is
     * required, and RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within the app.
     */
    private void registerSelfServiceReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_DOWNLOAD_PROGRESS");
        filter.addAction("ACTION_DOWNLOAD_ERROR");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
    }

    private class SelfServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals("ACTION_DOWNLOAD_PROGRESS")) {
                int total = intent.getIntExtra("total", 0);
                int finish = intent.getIntExtra("finish", 0);
                // The service's own total may be smaller than totalDownloadSize; the difference is
                // counted as finished. For example, with totalDownloadSize 1000, total 600 and
                // finish 200, this gives 200 + 400 = 600.
                finishDownloadSize = finish + (totalDownloadSize - total);
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override public void run() {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // Both services share one combined total/finish event, so each side
                            // adds its own counters to the other's last values.
                            jsonObject.put("total", totalDownloadSize + totalGoogleSize);
                            jsonObject.put("finish", finishDownloadSize + finishGoogleSize);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        VelverelActivity.sendEvent(5, 4, jsonObject.toString());
                    }
                });
                // By the formula above this holds when finish equals the service's total, and then
                // the service is stopped and the non-.obb files are verified again.
                if (finishDownloadSize == totalDownloadSize) {
                    Intent stopIntent = new Intent();
                    stopIntent.setClassName(mContext.getPackageName(), SelfDownloadService.class.getName());
                    mContext.stopService(stopIntent);
                    selfServiceStarted = false;
                    // Stop unregisters only while the service runs, so the receiver goes with it.
                    mContext.unregisterReceiver(mReceiver);
                    mReceiver = null;
                    recheckDownloadResults(false);
                }
            } else if (intent.getAction().equals("ACTION_DOWNLOAD_ERROR")) {
                // An error ends the request with code 4 and frees the request slot. The receiver
                // is unregistered with the service, and the next start makes a new one.
                PluginUtils.onPluginResultAsync(curRequestCode, 4, intent.getStringExtra("reason"));
                selfServiceStarted = false;
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
                curRequestCode = -1;
            }
        }
    }
    private SelfServiceReceiver mReceiver;

    /**
     * Links the two sides: the proxy lets this client send its stub's messenger, so the service
     * can send state and progress callbacks.
     */
    @Override public void onServiceConnected(final Messenger messenger) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(messenger);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Completion verifies the .obb files again, and each failure state ends the request with code
     * 4. Clearing the flag lets a later request start the service again, and other states are
     * ignored.
     */
    @Override public void onDownloadStateChanged(final int newState) {
        switch (newState) {
            case IDownloaderClient.STATE_COMPLETED:
                recheckDownloadResults(true);
                break;
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                PluginUtils.onPluginResultAsync(curRequestCode, 4, "Error");
                curRequestCode = -1;
                googleServiceStarted = false;
                break;
        }
    }

    @Override public void onDownloadProgress(final DownloadProgressInfo progress) {
        // The library reports long values, which are cast to int here. The finish formula mirrors
        // the self-service one: with totalGoogleSize 500, total 500 and progress 120,
        // finishGoogleSize is 120.
        int _allSize = (int) progress.mOverallTotal;
        finishGoogleSize = (int) progress.mOverallProgress + (totalGoogleSize - _allSize);
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("total", totalDownloadSize + totalGoogleSize);
                    jsonObject.put("finish", finishDownloadSize + finishGoogleSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                VelverelActivity.sendEvent(5, 4, jsonObject.toString());
            }
        });
    }
}
