package com.vellatro.anelloanticoncezionale;

import static com.vellatro.anelloanticoncezionale.MainActivityTest.FORMAT;
import static com.vellatro.anelloanticoncezionale.MainActivityTest.awaitStarted;
import static com.vellatro.anelloanticoncezionale.MainActivityTest.daysFromToday;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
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

import com.vellatro.anelloanticoncezionale.Receiver.BuyNotification;
import com.vellatro.anelloanticoncezionale.model.EventManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    Context context;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        EventManager.getInstance().clearEvents();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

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
        settings.getListView().performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findPicker(dialog.getWindow().getDecorView()).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void newStartDateRebuildsTheTableAndTheSameDateChangesNothing() throws Exception {
        MainActivityTest.launchWithDate(context, daysFromToday(-3));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Calendar newStart = daysFromToday(2);
        pickDate(settings, newStart);
        Intent calendar = awaitStarted(settings);
        assertEquals(MainActivity.class.getName(), calendar.getComponent().getClassName());
        assertEquals(FORMAT.format(newStart.getTime()), prefs.getString("DATA", null));
        assertEquals(FORMAT.format(newStart.getTime()), prefs.getString("nextStart", null));
        MyDatabase db = new MyDatabase(context);
        db.open();
        Cursor rows = db.fetchDate();
        rows.moveToFirst();
        assertEquals(FORMAT.parse(FORMAT.format(newStart.getTime())).getTime(), Long.parseLong(rows.getString(1)));
        assertEquals(2 * 261, rows.getCount());
        rows.close();
        db.close();

        AlertDialog same = pickDate(settings, newStart);
        assertSame(same, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void buyReminderSwitchSetsItsAlarm() throws Exception {
        prefs.edit().putString("DATA", FORMAT.format(daysFromToday(-3).getTime())).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SwitchPreference) settings.findPreference("switch_buy")).setChecked(true);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        boolean buy = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(BuyNotification.class.getName())) {
                // days_buy defaults to 3 days before the next insertion, 25 days from today
                assertEquals(FORMAT.format(daysFromToday(22).getTime()), FORMAT.format(alarm.getTriggerAtMs()));
                buy = true;
            }
        }
        assertTrue(buy);
    }
}
