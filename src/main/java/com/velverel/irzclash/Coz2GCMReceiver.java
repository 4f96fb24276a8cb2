/*
 * Turns an incoming push-message broadcast into one status-bar notification. onReceive reads the
 * "message", "title" and optional "class" extras and resolves which activity a tap opens. It then
 * builds the notification along one of three paths chosen by API level: raw Notification fields
 * plus a reflective call before Honeycomb, Notification.Builder with getNotification before Jelly
 * Bean, and Builder with BigTextStyle after that. On API 26 and later it first creates the
 * "FcmMessage" channel, because the Builder on that path is bound to that channel id.
 */
package com.velverel.irzclash;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.lang.reflect.Method;

public class Coz2GCMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);

        // Broadcasts with no extras are ignored, and of the rest only the MESSAGE type produces a
        // notification; every other message type falls through without doing anything.
        if (extras != null && !extras.isEmpty()) {
            String strMessage = intent.getStringExtra("message");
            String strTitle = intent.getStringExtra("title");

            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Fallback used only if the package lookup below throws; in that case a missing
                // "title" extra also stays null.
                String strDefaultClass = "com.velverel.irzclash.SANActivity";
                try {
                    PackageManager packageManager = context.getPackageManager();
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                    if (null == strTitle) {
                        strTitle = (String)packageManager.getApplicationLabel(applicationInfo);
                    }
                    // The default target is derived from the running package, so for package
                    // "com.example.app" it becomes "com.example.app.SANActivity".
                    strDefaultClass = context.getPackageName()+".SANActivity";
                } catch(PackageManager.NameNotFoundException e) {

                }
                String strClass = strDefaultClass;
                // A "class" extra overrides the target, and a name that cannot be loaded ends
                // onReceive without posting anything.
                if (intent.hasExtra("class")) {
                    strClass = intent.getStringExtra("class");
                }
                Intent intentNotification = null;
                try {
                    intentNotification = new Intent(context, Class.forName(strClass));
                }
                catch (ClassNotFoundException e) {
                    return;
                }

                // The channel is created on every message; recreating an existing channel id with
                // the same settings does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel androidChannel = new NotificationChannel("FcmMessage",
                            "Firebase Cloud Message", NotificationManager.IMPORTANCE_DEFAULT);

                    mNotificationManager.createNotificationChannel(androidChannel);
                }

                // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
                // PendingIntent whose extras are replaced; FLAG_IMMUTABLE is required from API 31.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification notify = null;
                // Before Honeycomb the content is set through setLatestEventInfo by reflection;
                // any failure is swallowed and the notification is posted without title or text.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    notify = new Notification();
                    notify.tickerText = strMessage;
                    notify.icon = R.mipmap.notify_icon;
                    notify.defaults = Notification.DEFAULT_SOUND;
                    try {
                        Method deprecatedMethod = notify.getClass().getDeclaredMethod("setLatestEventInfo",Context.class, CharSequence.class,CharSequence.class, PendingIntent.class);
                        deprecatedMethod.invoke(notify, context, strTitle, strMessage, pendingIntent);
                    } catch (Exception e) {
                    }
                } else {
                    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, "FcmMessage") : new Notification.Builder(context);
                    builder.setContentIntent(pendingIntent);
                    Resources res = context.getResources();
                    Bitmap largeBitmap = BitmapFactory.decodeResource(res, R.mipmap.icon);
                    builder.setLargeIcon(largeBitmap);
                    builder.setSmallIcon(R.mipmap.notify_icon);
                    builder.setTicker(strMessage);
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                    builder.setContentTitle(strTitle);
                    builder.setContentText(strMessage);
                    // build() and BigTextStyle only exist from Jelly Bean (API 16), so older
                    // builders fall back to getNotification and plain text.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        notify = builder.getNotification();
                    } else {
                        Notification.BigTextStyle style = new Notification.BigTextStyle();
                        style.bigText(strMessage);

                        builder.setStyle(style);

                        notify = builder.build();
                    }
                }
                // The fixed id 0 means each new message replaces the notification currently shown
                // instead of adding another.
                mNotificationManager.notify(0, notify);
            }
        }
    }
}
