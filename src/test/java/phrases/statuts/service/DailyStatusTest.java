/*
 * Drives the daily status notification through the settings screen, boot broadcasts and the alarm
 * it schedules, and checks the results on Robolectric's shadow AlarmManager and
 * NotificationManager. openSettings walks from Main's options menu to the notification preference
 * fragment. alarmAt asserts that exactly one alarm is pending and checks its time of day.
 * inStatuses confirms that a notified text exists in the statuses_en database. The tests write the
 * preference keys they depend on into the default SharedPreferences before they act, so each one
 * sets up its own schedule.
 */
package phrases.statuts.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import phrases.statuts.ExternalDbOpenHelper;
import phrases.statuts.FromMain;
import phrases.statuts.Main;
import phrases.statuts.MyStatusActivity;
import phrases.statuts.R;
import phrases.statuts.SetPreferences;
import stubserver.StubRunner;

@RunWith(StubRunner.class)
public class DailyStatusTest {
    private Context ctx;
    private SharedPreferences prefs;
    /**
     * The shadow lists pending alarms, which the real AlarmManager gives no way to read.
     */
    private ShadowAlarmManager alarms;
    /**
     * This is the real service; the tests read what was posted to it through shadowOf(nm).
     */
    private NotificationManager nm;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification settings: Main's options menu, then mainpref's notification entry. */
    private PreferenceFragment openSettings() throws Exception {
        Main main = FromMain.start();
        // The click is expected to start SetPreferences, which FromMain.open then returns as an
        // activity.
        shadowOf(main).clickMenuItem(R.id.options);
        SetPreferences a = FromMain.open(main, SetPreferences.class);
        ListView list = fragment(a).getView().findViewById(android.R.id.list);
        // populateItems makes the ListView create its rows, so that getItemAtPosition and
        // performItemClick work without a real layout pass.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            Object p = list.getItemAtPosition(i);
            // The entry is matched by its displayed title, not by a key, so the lookup follows the
            // R.string.pref_notify text.
            if (p instanceof Preference && ctx.getString(R.string.pref_notify).equals(((Preference) p).getTitle())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // The click starts another SetPreferences whose data URI selects the notification
        // sub-screen, and the assertion pins that URI.
        Intent intent = FromMain.next(a, SetPreferences.class);
        assertEquals("preferences://activity3", intent.getDataString());
        // Robolectric records started activities without launching them, so a new SetPreferences
        // is built from the recorded intent.
        return fragment(Robolectric.buildActivity(SetPreferences.class, intent).setup().get());
    }

    private static PreferenceFragment fragment(SetPreferences a) {
        // The preference fragment sits in android.R.id.content, so it is found by that container
        // id.
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Asserts one alarm, at hh:mm within the next day, and returns it. */
    private ShadowAlarmManager.ScheduledAlarm alarmAt(int hour, int minute) {
        List<ShadowAlarmManager.ScheduledAlarm> all = alarms.getScheduledAlarms();
        assertEquals(1, all.size());
        ShadowAlarmManager.ScheduledAlarm alarm = all.get(0);
        long now = System.currentTimeMillis();
        // The window (now, now + 86400000 ms] allows a time already past today to move to
        // tomorrow. For example, at 22:00 a 21:10 alarm must land on the next day.
        assertTrue("today or tomorrow", alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 86400000L);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // Hour and minute are read in the default time zone, the same one Calendar.getInstance
        // uses when it turns the trigger time back into a clock time.
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        return alarm;
    }

    private static boolean inStatuses(Context ctx, String text) {
        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(ctx, "statuses_en");
        Cursor c = helper.openDataBase().rawQuery("SELECT code FROM statuses WHERE statustext = ?", new String[] {text});
        // The match is on the exact text; moveToFirst is true only if at least one row has it.
        boolean found = c.moveToFirst();
        c.close();
        helper.close();
        return found;
    }

    @Test
    public void settingsSetMoveAndCancelTheAlarmWhichNotifies() throws Exception {
        PreferenceFragment settings = openSettings();
        ((EditTextPreference) settings.findPreference("updateTime")).setText("07:45");
        // A time alone schedules nothing while the activateService checkbox is unchecked.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        ((CheckBoxPreference) settings.findPreference("activateService")).setChecked(true);
        alarmAt(7, 45);
        ((EditTextPreference) settings.findPreference("updateTime")).setText("21:10");
        ShadowAlarmManager.ScheduledAlarm alarm = alarmAt(21, 10);

        // The saved intent of the PendingIntent goes straight to a new receiver, which stands in
        // for the alarm firing without advancing the clock.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new StatusBroadcastReceiver().onReceive(ctx, fired);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        String status = shadowOf(shown.get(0)).getContentText().toString();
        // The notified text must fit in 140 characters and come from statuses_en.
        assertTrue(status.length() <= 140);
        assertTrue(status, inStatuses(ctx, status));
        // Tapping the notification opens MyStatusActivity with the same text in the "status"
        // extra.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MyStatusActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(status, open.getStringExtra("status"));
        // After the alarm fires, one alarm at the same time is still pending, so the daily repeat
        // is kept.
        alarmAt(21, 10);

        ((CheckBoxPreference) settings.findPreference("activateService")).setChecked(false);
        // Unchecking the service cancels the alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void afterRebootNotifiesOnlyWhenTheDaysHavePassed() {
        long day = 86400000L;
        // alarm_on_reboot is set to one day ago. Against daysBeforeReminder "2", that is 1 day
        // elapsed, which is less than 2, so no notification is expected.
        prefs.edit().putBoolean("activateService", true).putString("daysBeforeReminder", "2")
                .putString("updateTime", "06:30")
                .putLong("alarm_on_reboot", System.currentTimeMillis() - day).commit();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the boot broadcast to the app's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // The alarm is scheduled again on boot even when nothing is notified.
        alarmAt(6, 30);

        // Two days plus 1000 ms ago is strictly past the threshold, so the boundary case cannot
        // make the check flaky.
        prefs.edit().putLong("alarm_on_reboot", System.currentTimeMillis() - 2 * day - 1000).commit();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertNotNull(shadowOf(nm).getAllNotifications().get(0).contentIntent);
        alarmAt(6, 30);
        // After notifying, alarm_on_reboot is reset to about now, within 60 s.
        assertTrue(System.currentTimeMillis() - prefs.getLong("alarm_on_reboot", 0) < 60000);
    }

    /** A category with no status, then My statuses holding only one over 140 characters. */
    @Test
    public void withoutAShortStatusNotifiesThatThereIsNone() {
        // notify_theme_ 99 selects a category the test expects to hold no statuses, so the
        // notification text is R.string.nofvr.
        prefs.edit().putBoolean("activateService", true).putInt("notify_theme_", 99).commit();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(R.string.nofvr), shadowOf(shadowOf(nm).getNotification(0)).getContentText().toString());

        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(ctx, "mystatuses");
        // The status is 141 characters, one over the 140 limit checked in the first test.
        ExternalDbOpenHelper.addFVR(ctx, helper.openDataBase(), "a".repeat(141), 0);
        helper.close();
        // Setting alarm_on_reboot to 0 makes the elapsed time long enough for the next boot to
        // notify again.
        prefs.edit().putInt("notify_theme_", 101).putLong("alarm_on_reboot", 0).commit();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The only status in that category is too long, so the same no-status text is shown.
        assertEquals(ctx.getString(R.string.nofvr), shadowOf(shadowOf(nm).getNotification(0)).getContentText().toString());
    }
}
