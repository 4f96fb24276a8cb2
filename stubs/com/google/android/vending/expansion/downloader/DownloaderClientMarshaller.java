// Stand-in for the Play expansion-file downloader's client side: starts the download service and
// connects a client to it, passing the service's messages on to the client.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    // Messages from the service: state in arg1; progress in the data's "total" and "progress".
    public static final int MSG_STATE_CHANGED = 10;
    public static final int MSG_PROGRESS = 11;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return DownloaderService.startDownloadServiceIfRequired(context, notificationClient, serviceClass);
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return DownloaderService.startDownloadServiceIfRequired(context, notificationClient, serviceClass);
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_STATE_CHANGED) {
                    client.onDownloadStateChanged(msg.arg1);
                } else if (msg.what == MSG_PROGRESS) {
                    Bundle data = msg.getData();
                    // Only the two totals travel here. The library's progress info also carries
                    // the time remaining and the current speed.
                    client.onDownloadProgress(new DownloadProgressInfo(data.getLong("total"), data.getLong("progress")));
                }
            }
        });
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                client.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        return new IStub() {
            private boolean bound;

            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context c) {
                bound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context c) {
                if (bound) {
                    c.unbindService(connection);
                    bound = false;
                }
            }
        };
    }
}
