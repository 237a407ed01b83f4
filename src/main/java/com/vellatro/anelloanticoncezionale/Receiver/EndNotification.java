/*
 * When a broadcast arrives, moves the stored nextStop date forward by 28 days, saves it, then
 * posts the stop notification through Utility.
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

public class EndNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        String dataStop = prefs.getString("nextStop", null);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Calendar dateStop = Calendar.getInstance();

        try {
            // If parsing fails, the exception is only printed and dateStop keeps the current time,
            // so the new nextStop becomes 28 days from now.
            dateStop.setTime(dateFormat.parse(dataStop));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        dateStop.add(Calendar.DAY_OF_YEAR, 28);

        // The value is written without zero padding, so day 5 of month 3 becomes 5-3 followed by
        // the year; the dd-MM-yyyy parser still reads it because the dashes separate the fields.
        editor.putString("nextStop", dateStop.get(Calendar.DAY_OF_MONTH) + "-" + (dateStop.get(Calendar.MONTH) + 1) + "-" + dateStop.get(Calendar.YEAR));
        // commit writes synchronously, so the log below reads back the updated value.
        editor.commit();

        Log.d("ANELLO END NOT", "Prossimo Stop: " + prefs.getString("nextStop", null));
        Utility ut = new Utility();
        ut.notificationBuild(context, context.getString(R.string.notStop), context.getString(R.string.notStopContent));
    }

}
