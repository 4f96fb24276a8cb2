// Stand-in for the Play expansion-file downloader's client interface: the download states it is told.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    int STATE_IDLE = 1;
    /**
     * These numbers differ from the library's, where completed is 5.
     */
    int STATE_COMPLETED = 2;
    int STATE_FAILED = 3;
    int STATE_FAILED_CANCELED = 4;
    int STATE_FAILED_FETCHING_URL = 5;
    int STATE_FAILED_UNLICENSED = 6;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
