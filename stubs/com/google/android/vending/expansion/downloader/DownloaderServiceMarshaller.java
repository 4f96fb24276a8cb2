// Stand-in for the Play expansion-file downloader's service proxy: client calls sent as messages.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    public static final int MSG_CLIENT_UPDATED = 1;

    // The client's messenger travels as the message's replyTo.
    public static IDownloaderService CreateProxy(final Messenger service) {
        return clientMessenger -> {
            Message msg = Message.obtain(null, MSG_CLIENT_UPDATED);
            msg.replyTo = clientMessenger;
            try {
                service.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        };
    }
}
