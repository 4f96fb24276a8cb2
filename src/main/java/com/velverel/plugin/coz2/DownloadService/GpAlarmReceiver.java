/*
 * Restarts the expansion downloader's service from an alarm broadcast. DownloaderClientMarshaller
 * checks the intent and starts GpDownloaderService only if a download is still required.
 */
package com.velverel.plugin.coz2.DownloadService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * The expansion downloader's alarm: starts GpDownloaderService again when a download is required.
 */
public class GpAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A NameNotFoundException is only printed, so that alarm then starts nothing.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, GpDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
