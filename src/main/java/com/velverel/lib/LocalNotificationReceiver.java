/*
 * Posts a local notification when its alarm broadcast arrives, then schedules the alarm for the
 * next queued entry. onReceive acts only when the intent's "class" extra equals the "localClass"
 * value saved in local_notification.xml, and that class is the activity the notification opens.
 * The same preferences hold a queue: "n" is the count, and "n0" to "n{count-1}" are entries
 * written as time, tab, content. Each delivery removes the top entry and sets an AlarmManager
 * alarm back to this receiver for the new top one, so the chain advances one alarm at a time.
 */
package com.velverel.lib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.velverel.irzclash.R;

public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A missing extra gives null, which never equals the stored string, so that broadcast is
		// ignored.
		String localClass = intent.getStringExtra("class");
		SharedPreferences sharedPref = context.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
		String cls = sharedPref.getString("localClass", "");
		if(cls.equals(localClass)) {
			String title = intent.getStringExtra("title");
			if(title == null) {
				title = "";
			}
			int icon = R.mipmap.notify_icon;
			// num is the notification id, so a repeated id replaces the notification shown under
			// it; each follow-up alarm gets num + 1.
			int num = intent.getIntExtra("num", 0);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting errors, such as an unknown class name, are only printed; the queue step
			// still runs because it has its own try.
			try {
				long when = intent.getLongExtra("when", System.currentTimeMillis());
				String content = intent.getStringExtra("content");
				Intent notificationIntent = new Intent(context, Class.forName(localClass));
				intent.putExtra("Notification", true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					NotificationChannel channelApi = NotificationChannelApi.createChannel("LocalDevice", "Local Notification", NotificationManager.IMPORTANCE_DEFAULT);
					notificationManager.createNotificationChannel(channelApi);
				}
				// Request code 0 with FLAG_UPDATE_CURRENT makes notifications that open the same
				// class share one PendingIntent.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationCompat.Builder notificationBuilder;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					notificationBuilder = new NotificationCompat.Builder(context, "LocalDevice");
				} else {
					notificationBuilder = new NotificationCompat.Builder(context);
				}
				notificationBuilder.setContentIntent(pendingIntent);
				notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon));
				notificationBuilder.setSmallIcon(icon);
				notificationBuilder.setTicker(content);
				notificationBuilder.setWhen(System.currentTimeMillis());
				notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
				notificationBuilder.setContentTitle(title);
				notificationBuilder.setContentText(content);
				Notification notifyDetails = notificationBuilder.build();
				notificationManager.notify(num, notifyDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Drop the delivered entry and schedule the next queued one.
			try {
				int total = sharedPref.getInt("n", 0);
				if(total > 0) {
					SharedPreferences.Editor editor = sharedPref.edit();
					// With total 3, "n2" is removed, the count becomes 2 and "n1" is read and
					// scheduled; entries are consumed from the top index down.
					editor.remove("n" + (--total));
					editor.putInt("n", total);
					editor.commit();
					if(total > 0) {
						String data = sharedPref.getString("n" + (total-1), null);
						// A missing entry or one under 10 characters ends the chain; a non-numeric
						// time throws and is caught below.
						if(data != null && data.length() >= 10) {
							String [] arr = data.split("\t");
							long when = Long.parseLong(arr[0]);
							AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
							Intent notificationIntent = new Intent(context, LocalNotificationReceiver.class);
							notificationIntent.setAction("lib.action.notify");
							notificationIntent.putExtra("content", arr[1]);
							// The follow-up reuses this delivery's title and class; only the
							// content, time and id come from the entry.
							notificationIntent.putExtra("title", title);
							notificationIntent.putExtra("when", when);
							notificationIntent.putExtra("icon", icon);
							notificationIntent.putExtra("class", localClass);
							notificationIntent.putExtra("num", ++num);

							// The fixed request code and action make cancel then set replace any
							// pending alarm for this receiver rather than add a second one.
							PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
							alarms.cancel(pendingIntent);
							alarms.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
