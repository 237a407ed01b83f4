/*
 * Robolectric tests of Utility: date padding, the 20-year schedule written to the table, the saved
 * next dates with their alarms and buy switch, firing those alarms, and setting them again at
 * boot. alarmDays maps each scheduled alarm's receiver short class name to its trigger day and
 * checks that every alarm repeats every 28 days. The default time zone is captured when the test
 * instance is created and restored after each test, because one test changes it.
 */
package com.vellatro.anelloanticoncezionale;

import static com.vellatro.anelloanticoncezionale.MainActivityTest.FORMAT;
import static com.vellatro.anelloanticoncezionale.MainActivityTest.daysFromToday;
import static org.junit.Assert.assertEquals;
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
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    Context context;
    SharedPreferences prefs;
    ShadowAlarmManager alarms;
    /**
     * The default zone is captured before any test changes it, so restoreZone can put it back.
     */
    TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** The scheduled alarms by receiver, as the dd-MM-yyyy day they go off. */
    Map<String, String> alarmDays() {
        Map<String, String> days = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(28 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            // The key comes from the intent saved in each PendingIntent, for example
            // .Receiver.StartNotification. Two alarms for the same receiver would share one entry.
            days.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName(), FORMAT.format(alarm.getTriggerAtMs()));
        }
        return days;
    }

    @Test
    public void normalizePadsDayAndMonth() {
        assertEquals("05-03-2021", new Utility().normalize("5-3-2021"));
        // A date that is already padded stays unchanged.
        assertEquals("15-11-2021", new Utility().normalize("15-11-2021"));
    }

    @Test
    public void scheduleHasAStartEvery28DaysAndAnEnd21DaysLater() throws Exception {
        // across the changes to and from summer time, every row keeps the time of day of the start
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        Calendar start = Calendar.getInstance();
        start.setTime(FORMAT.parse("30-01-2026"));
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.YEAR, 20);
        MyDatabase db = new MyDatabase(context);
        db.open();
        new Utility().databaseSetting(start, end, db, context);

        Cursor rows = db.fetchDate();
        // Twenty years from 30-01-2026 is 7305 days. Insertions at 0, 28 … 7280 give 261 cycles,
        // with a start row and an end row in each.
        assertEquals(2 * 261, rows.getCount());
        Calendar expected = (Calendar) start.clone();
        while (rows.moveToNext()) {
            boolean isStart = rows.getPosition() % 2 == 0;
            assertEquals(isStart ? "start" : "end", rows.getString(2));
            assertEquals(expected.getTimeInMillis(), Long.parseLong(rows.getString(1)));
            // The expected date alternates between +21 to the end row and +7 to the next start,
            // which adds up to 28 per cycle.
            expected.add(Calendar.DAY_OF_YEAR, isStart ? 21 : 7);
        }
        // After the last row, the next start lies after end, which shows that no cycle is missing
        // at the tail.
        assertTrue(expected.after(end));
        rows.close();
        db.close();
    }

    @Test
    public void remindersFollowTheNextDaysAndTheBuySwitch() throws Exception {
        prefs.edit().putString("DATA", FORMAT.format(daysFromToday(-3).getTime())).commit();
        Utility ut = new Utility();
        ut.setNotification(context);
        // With a start 3 days ago, the insertion is 28 − 3 = 25 days ahead and the removal is 21 −
        // 3 = 18 days ahead.
        assertEquals(FORMAT.format(daysFromToday(25).getTime()), prefs.getString("nextStart", null));
        assertEquals(FORMAT.format(daysFromToday(18).getTime()), prefs.getString("nextStop", null));
        Map<String, String> days = alarmDays();
        assertEquals(2, days.size());
        assertEquals(prefs.getString("nextStart", null), days.get(".Receiver.StartNotification"));
        assertEquals(prefs.getString("nextStop", null), days.get(".Receiver.EndNotification"));

        prefs.edit().putBoolean("switch_buy", true).putString("days_buy", "5").commit();
        ut.setNotification(context);
        assertEquals(3, alarms.getScheduledAlarms().size());
        // The buy alarm is 5 days before the insertion in 25 days, so it falls on day 20.
        assertEquals(FORMAT.format(daysFromToday(20).getTime()), alarmDays().get(".Receiver.BuyNotification"));

        prefs.edit().putBoolean("switch_buy", false).commit();
        ut.setNotification(context);
        // Turning the switch off cancels the buy alarm and leaves two.
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void alarmsPostTheirNotificationAndMoveTheirDate28DaysOn() throws Exception {
        prefs.edit().putString("DATA", "05-03-2026").putBoolean("switch_buy", true).putString("days_buy", "4").commit();
        new Utility().setNotification(context);
        String nextStop = prefs.getString("nextStop", null);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Firing each alarm delivers its broadcast, and running the main looper afterwards
            // lets the receivers' work complete.
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();

        Calendar moved = Calendar.getInstance();
        moved.setTime(FORMAT.parse(nextStop));
        moved.add(Calendar.DAY_OF_YEAR, 28);
        // The saved nextStop is expected to move 28 days on. It is padded with normalize before
        // being compared with the dd-MM-yyyy form.
        assertEquals(FORMAT.format(moved.getTime()), new Utility().normalize(prefs.getString("nextStop", null)));
        Map<String, String> texts = new HashMap<>();
        // Notifications are keyed by title, matching how notificationBuild takes its id from the
        // title.
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.put(n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT));
        }
        assertEquals(context.getString(R.string.notStartContent), texts.get("Inserimento anello"));
        assertEquals(context.getString(R.string.notStopContent), texts.get("Rimozione anello"));
        assertTrue(texts.get("Acquisto anello").startsWith("Mancano 4 giorni"));
    }

    @Test
    public void bootSetsTheRemindersAgain() {
        prefs.edit().putString("DATA", FORMAT.format(daysFromToday(0).getTime())).commit();
        // The boot broadcast is expected to lead to new alarms. With a start today, the insertion
        // alarm falls today.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FORMAT.format(daysFromToday(0).getTime()), alarmDays().get(".Receiver.StartNotification"));
    }
}
