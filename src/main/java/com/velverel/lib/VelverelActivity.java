package com.velverel.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.velverel.irzclash.R;

import com.velverel.plugin.InterfacePlugin.ActivityLifeCycle;
import com.velverel.plugin.PluginUtils;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: it is the plugins' main activity and hands them its lifecycle and activity results.
 */
public class VelverelActivity extends Cocos2dxActivity {

	/**
	 * The game's event entry (native). Callers post to the GL thread first.
	 */
	public static native void sendEvent(int type, int code, String msg);

	/**
	 * The game's call that queues its local notifications, each entry "<epoch millis>\t<content>": the queue of
	 * "local_notification.xml" keeps the soonest at the highest index, and its alarm is armed the way
	 * LocalNotificationReceiver arms each next one. Ids start at 1, clear of the push notification's 0.
	 */
	public static void setLocalNotifications(String title, String[] entries) {
		// Needs an activity created first: the main activity is used here without a null check.
		Activity activity = PluginUtils.getInstance().getMainActivity();
		// Sorted on a copy, so the caller's array keeps its order.
		String[] queue = entries.clone();
		// Latest time first, so the soonest entry ends at the highest index. For example, times
		// 300, 100 and 200 are stored as n0=300, n1=200 and n2=100. An entry without a numeric
		// time before its tab throws before anything is written.
		Arrays.sort(queue, (a, b) -> Long.compare(Long.parseLong(b.split("\t")[0]), Long.parseLong(a.split("\t")[0])));
		// clear() drops the previous queue, including keys beyond the new count, before the new
		// one is written.
		SharedPreferences.Editor editor = activity.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE).edit().clear();
		editor.putString("localClass", activity.getClass().getName());
		editor.putInt("n", queue.length);
		for (int i = 0; i < queue.length; i++) {
			editor.putString("n" + i, queue[i]);
		}
		// Committed before the alarm is set, so the queue is saved when the receiver reads it.
		editor.commit();
		Intent notificationIntent = new Intent(activity, LocalNotificationReceiver.class);
		notificationIntent.setAction("lib.action.notify");
		// This has the same request code 0, action and component as an armed alarm, so it matches
		// it and the cancel below removes it. Extras do not count in the match.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Cancelled even for an empty queue, so an empty list clears the pending local
		// notification.
		alarms.cancel(pendingIntent);
		if (queue.length > 0) {
			// The soonest entry. Its content must follow a tab, or arr[1] throws.
			String[] arr = queue[queue.length - 1].split("\t");
			long when = Long.parseLong(arr[0]);
			notificationIntent.putExtra("content", arr[1]);
			notificationIntent.putExtra("title", title);
			notificationIntent.putExtra("when", when);
			notificationIntent.putExtra("icon", R.mipmap.notify_icon);
			notificationIntent.putExtra("class", activity.getClass().getName());
			// The first queued notification takes id 1.
			notificationIntent.putExtra("num", 1);
			// Rebuilt so the alarm carries these extras; FLAG_UPDATE_CURRENT replaces the extras
			// of the matching PendingIntent.
			pendingIntent = PendingIntent.getBroadcast(activity, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			// set() lets the system batch the alarm, so it may fire somewhat after when.
			alarms.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before any plugin loads. A different activity clears the loaded plugins.
		PluginUtils.getInstance().setMainActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Start, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Resume, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Pause, null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Stop, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every loaded plugin sees every result, whatever its request code.
		PluginUtils.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A link that opens the running game (the browser's answer to a web login) reaches the plugins before Resume, in
	 * the form their Create step reads the launch intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent() calls return this link instead of the launch intent.
		setIntent(intent);
		PluginUtils.getInstance().onActivityResult(-10000, -10000, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission answers go to StaticUtil, not to the plugins.
		StaticUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
}
