/*
 * When a broadcast arrives, advances the stored nextStart date by 28 days, saves it in the same
 * day-month-year form, and posts the start notification through Utility.
 */
package com.vellatro.anelloanticoncezionale.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.vellatro.anelloanticoncezionale.R;
import com.vellatro.anelloanticoncezionale.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class StartNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        String dataStart = prefs.getString("nextStart", null);
        Log.d("GET", dataStart);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Calendar dateStart = Calendar.getInstance();
        try {
            // On a ParseException only the stack trace is printed and dateStart stays at the
            // current moment, which makes the saved date 28 days from now.
            dateStart.setTime(dateFormat.parse(dataStart));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Adding to DAY_OF_YEAR rolls over the ends of months and years, so a date near the end of
        // the year moves into the next year.
        dateStart.add(Calendar.DAY_OF_YEAR, 28);

        editor.putString("nextStart", dateStart.get(Calendar.DAY_OF_MONTH) + "-" + (dateStart.get(Calendar.MONTH) + 1) + "-" + dateStart.get(Calendar.YEAR));
        // The commit is synchronous, so the log line reads back the new value.
        editor.commit();

        Log.d("ANELLO START NOT", "Prossimo Start: " + prefs.getString("nextStart", null));
        Utility ut = new Utility();
        ut.notificationBuild(context, context.getString(R.string.notStart), context.getString(R.string.notStartContent));
    }

}
