/*
 * Checks how the game turns push broadcasts and its own queued local notifications into posted
 * notifications, under Robolectric. A test either sends a C2DM RECEIVE broadcast built from
 * key/value extras, or hands VelverelActivity a queue of tab-separated "time\ttext" entries and
 * fires the scheduled alarms one at a time. shown() flattens a posted notification into one string
 * (id, title, text, channel name, activity its tap opens), so each assertion checks the whole
 * notification at once.
 */
package com.velverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velverel.irzclash.SANActivity;
import com.velverel.lib.VelverelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own activity,
     * brought by setup() to the resumed state, and fresh shadows of its managers.
     */
    private final SANActivity activity = Robolectric.buildActivity(SANActivity.class).setup().get();
    private final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager posted = shadowOf(manager);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

    /** A notification as "id title text|its channel's name|the class it opens", or null when none is posted under id. */
    private String shown(int id) {
        // Runs whatever is queued on the main looper first, so a notification posted from there is
        // visible before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = posted.getNotification(id);
        // The tap target is given as a short class name: ".SANActivity" for a class in the app's
        // package, the full name for any other, as "com.velverel.lib.VelverelActivity" shows
        // below.
        return n == null ? null : id + " " + n.extras.getString(Notification.EXTRA_TITLE) + " " + n.extras.getString(Notification.EXTRA_TEXT)
                + "|" + manager.getNotificationChannel(n.getChannelId()).getName() + "|" + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName();
    }

    private void push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras are read in key/value pairs, so an odd number of arguments throws on extras[i +
        // 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        activity.sendBroadcast(intent);
    }

    /** Android fires the next alarm: its broadcast goes to the receiver the manifest names for it. */
    private long fireNextAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        // Returned so a test can check which queued entry was due first.
        return alarm.triggerAtTime;
    }

    @Test
    public void pushMessageIsShownAndOpensTheGame() {
        push("message", "Your troops are ready", "title", "Camp");
        // A push notification is posted under id 0.
        assertEquals("0 Camp Your troops are ready|Firebase Cloud Message|.SANActivity", shown(0));
    }

    @Test
    public void pushNeedsAMessageOfTheNormalTypeAndAKnownClass() {
        // Three pushes that must post nothing: no message at all, a message of the
        // deleted_messages type, and a class that does not exist.
        push();
        push("message", "gone", "message_type", "deleted_messages");
        push("message", "x", "class", "com.velverel.irzclash.NoSuchActivity");
        assertEquals(0, posted.size());
        push("message", "hi");
        // With no title extra, the title "IRZ Clash" is used.
        assertEquals("0 IRZ Clash hi|Firebase Cloud Message|.SANActivity", shown(0));
        // Posted again under id 0, so it replaces the one before, now opening the named class.
        push("message", "hi", "title", "T", "class", "com.velverel.lib.VelverelActivity");
        assertEquals("0 T hi|Firebase Cloud Message|com.velverel.lib.VelverelActivity", shown(0));
    }

    @Test
    public void localNotificationsQueuedByTheGameArePostedOneAfterAnother() {
        // The entries are not in time order: 1900000000000 fires before 2000000000000 although it
        // comes second, and the ids count up from 1.
        VelverelActivity.setLocalNotifications("Camp", new String[] {"2000000000000\tlater", "1900000000000\tsoon"});
        assertEquals(1900000000000L, fireNextAlarm());
        assertEquals("1 Camp soon|Local Notification|.SANActivity", shown(1));
        assertEquals(2000000000000L, fireNextAlarm());
        assertEquals("2 Camp later|Local Notification|.SANActivity", shown(2));
        // After the last entry no alarm is left pending.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void anAlarmOfAnotherClassPostsNothingAndANewQueueReplacesTheOld() {
        VelverelActivity.setLocalNotifications("Camp", new String[] {"1900000000000\told"});
        // The second queue replaces the first: the "old" entry never fires, and only one alarm is
        // pending for the two new entries.
        VelverelActivity.setLocalNotifications("Camp", new String[] {"2000000000000\tb", "1950000000000\ta"});
        assertEquals(1, alarms.getScheduledAlarms().size());
        Intent alarm = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        // Re-sends the pending alarm's own intent, naming a class outside the game; nothing is
        // posted and the queue is left as it was.
        activity.sendBroadcast(new Intent(alarm).putExtra("class", "com.other.Activity"));
        assertNull(shown(1));
        assertEquals(1950000000000L, fireNextAlarm());
        assertEquals("1 Camp a|Local Notification|.SANActivity", shown(1));
    }
}
