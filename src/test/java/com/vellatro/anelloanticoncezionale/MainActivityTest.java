/*
 * Robolectric tests that drive the app through its screens: the first launch with the date picker,
 * the decorated calendar and the legend, the menu entries, and a change of start date in settings.
 * Shared helpers launch with a saved start date, wait for the background step that ends by
 * starting an activity, count the table rows and operate the settings date picker. Launcher and
 * UtilityTest reuse awaitStarted, FORMAT and daysFromToday.
 */
package com.vellatro.anelloanticoncezionale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.vellatro.anelloanticoncezionale.model.EventManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the pattern Utility uses for nextStart and nextStop, and DATA is expected in it too,
     * so stored strings compare directly with formatted dates.
     */
    static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd-MM-yyyy");

    Context context;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The EventManager instance is shared through getInstance, so clearing it keeps events
        // built by an earlier test out of this one.
        EventManager.getInstance().clearEvents();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Waits for the worker thread that ends by starting an activity, and returns its intent. */
    static Intent awaitStarted(android.app.Activity activity) throws InterruptedException {
        // The main looper is run first so queued work, such as a click handler, happens before
        // polling starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = null;
        // The loop polls up to 400 times every 25 ms, about 10 seconds in all, because the work
        // runs on another thread. It returns null if no activity starts in that time.
        for (int i = 0; i < 400 && started == null; i++) {
            Thread.sleep(25);
            started = shadowOf(activity).getNextStartedActivity();
        }
        // The main looper is run again so anything the worker posted back also finishes before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    static int rows(Context context) {
        // The helper opens its own connection and closes both the cursor and the database before
        // returning the count.
        MyDatabase db = new MyDatabase(context);
        db.open();
        android.database.Cursor cursor = db.fetchDate();
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /** Starts the app with a saved start date, as after the first launch, and returns the calendar. */
    static MainActivity launchWithDate(Context context, Calendar start) throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DATA", FORMAT.format(start.getTime())).commit();
        // With DATA already saved, this first activity is expected to start another MainActivity.
        // Building that intent gives the calendar that the tests inspect.
        MainActivity builder = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent again = shadowOf(builder).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static Calendar daysFromToday(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, days);
        return cal;
    }

    @Test
    public void firstLaunchAsksTheStartDateAndFillsTheTable() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // The negative button is hidden, so the start date cannot be dismissed on first launch.
        assertEquals(View.GONE, picker.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        picker.getDatePicker().updateDate(2026, Calendar.MARCH, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent again = awaitStarted(main);

        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("05-03-2026", prefs.getString("DATA", null));
        // 20 years of 28-day cycles, two rows each
        assertEquals(2 * 261, rows(context));
        // There are two alarms, for insertion and removal, because switch_buy defaults to false in
        // setNotification.
        assertEquals(2, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void calendarDecoratesTheRingDaysAndShowsTheLegendOnce() throws Exception {
        prefs.edit().putString("first_day_calendar", "1").commit();
        // With a start 3 days ago, the removal is at day 18 and today is inside the 21 ring days.
        // Day 20 falls after the removal, so it is outside the ring period.
        Calendar start = daysFromToday(-3);
        MainActivity main = launchWithDate(context, start);
        MaterialCalendarView cal = main.findViewById(R.id.calendarView);

        assertTrue(main.startDec.shouldDecorate(CalendarDay.from(start)));
        assertTrue(main.endDec.shouldDecorate(CalendarDay.from(daysFromToday(18))));
        assertTrue(main.ringPeriodDec.shouldDecorate(CalendarDay.from(daysFromToday(0))));
        assertFalse(main.ringPeriodDec.shouldDecorate(CalendarDay.from(daysFromToday(20))));
        assertFalse(main.startDec.shouldDecorate(CalendarDay.from(daysFromToday(-2))));
        assertEquals(CalendarDay.today(), cal.getSelectedDate());
        // first_day_calendar "1" is expected to make Sunday the first day of the week.
        assertEquals(Calendar.SUNDAY, cal.getFirstDayOfWeek());
        assertEquals(CalendarDay.from(daysFromToday(0)).getMonth(), cal.getMaximumDate().getMonth());
        // The calendar range is expected to end in the current month and to start four years
        // before the maximum year.
        assertEquals(cal.getMaximumDate().getYear() - 4, cal.getMinimumDate().getYear());

        AlertDialog legend = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(legend.isShowing());
        // The legend is shown only once. first is now false, so the later launch leaves the latest
        // dialog hidden.
        assertFalse(prefs.getBoolean("first", true));
        legend.dismiss();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void legendMenuShowsTheColours() throws Exception {
        prefs.edit().putBoolean("first", false).commit();
        MainActivity main = launchWithDate(context, daysFromToday(0));
        // With first already false, no dialog appears when the calendar opens.
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(main).clickMenuItem(R.id.action_legenda);
        AlertDialog legend = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) legend.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text.contains("inserimento") && text.contains("rimozione") && text.contains("inserito"));
    }

    @Test
    public void infoMenuShowsTheVersion() throws Exception {
        MainActivity main = launchWithDate(context, daysFromToday(0));
        shadowOf(main).clickMenuItem(R.id.action_info);
        Intent info = shadowOf(main).getNextStartedActivity();
        InfoActivity screen = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        assertEquals("Versione 1.0", ((TextView) screen.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void nextEventsListsTheComingDaysAndGoesBackToTheCalendar() throws Exception {
        // A buy reminder 3 days before insertion adds purchase rows to the events list.
        prefs.edit().putBoolean("switch_buy", true).putString("days_buy", "3").commit();
        MainActivity main = launchWithDate(context, daysFromToday(-3));
        shadowOf(main).clickMenuItem(R.id.action_events);
        // Opening the events screen is expected to finish the calendar, just as back from the
        // events screen finishes the list.
        assertTrue(main.isFinishing());
        Intent events = shadowOf(main).getNextStartedActivity();
        NextEvents screen = Robolectric.buildActivity(NextEvents.class, events).setup().get();

        ListView list = screen.findViewById(R.id.eventsList);
        assertEquals(10, list.getAdapter().getCount());
        String[] titles = {"Rimozione anello", "Acquisto anello", "Inserimento anello", "Rimozione anello"};
        // From a start 3 days ago: the removal is in 18 days, the buy is 3 days before the
        // insertion at 25, so 22, the insertion is at 25, and the next removal is at 18 + 28 = 46.
        // The text carries the leading minus shown here.
        String[] days = {"-18 gg", "-22 gg", "-25 gg", "-46 gg"};
        for (int i = 0; i < titles.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals(days[i], ((TextView) row.findViewById(R.id.days)).getText().toString());
        }
        assertEquals("Previsto il " + FORMAT.format(daysFromToday(18).getTime()),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.description)).getText().toString());

        screen.onBackPressed();
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("events", false));
        // The calendar built from the back intent must still set up its decorators.
        assertNotNull(Robolectric.buildActivity(MainActivity.class, back).setup().get().endDec);
    }

    /**
     * A depth-first search that returns the first DatePicker in the tree, or null if there is
     * none.
     */
    static DatePicker findPicker(View view) {
        if (view instanceof DatePicker) {
            return (DatePicker) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DatePicker found = findPicker(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the start date preference from the settings list, picks the date and presses Set. */
    static AlertDialog pickDate(SettingsActivity settings, Calendar date) {
        // Clicking position 0 relies on the start date being the first item in the preference
        // list.
        settings.getListView().performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findPicker(dialog.getWindow().getDecorView()).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void settingsRebuildOnANewStartDateAndSetTheBuyReminder() throws Exception {
        MainActivity main = launchWithDate(context, daysFromToday(-3));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Calendar newStart = daysFromToday(2);
        // Picking a date 2 days ahead is expected to rewrite DATA and nextStart, rebuild the table
        // and restart the calendar.
        pickDate(settings, newStart);
        Intent calendar = awaitStarted(settings);
        assertEquals(MainActivity.class.getName(), calendar.getComponent().getClassName());
        assertEquals(FORMAT.format(newStart.getTime()), prefs.getString("DATA", null));
        assertEquals(FORMAT.format(newStart.getTime()), prefs.getString("nextStart", null));
        MyDatabase db = new MyDatabase(context);
        db.open();
        Cursor rows = db.fetchDate();
        rows.moveToFirst();
        // The first row holds the new start as midnight milliseconds, the same value FORMAT.parse
        // gives for that day.
        assertEquals(FORMAT.parse(FORMAT.format(newStart.getTime())).getTime(), Long.parseLong(rows.getString(1)));
        assertEquals(2 * 261, rows.getCount());
        rows.close();
        db.close();

        // Picking the same date again must change nothing: the same dialog stays the latest one
        // and no activity is started.
        AlertDialog same = pickDate(settings, newStart);
        assertSame(same, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(settings).getNextStartedActivity());

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        ((SwitchPreference) settings.findPreference("switch_buy")).setChecked(true);
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
    }
}
