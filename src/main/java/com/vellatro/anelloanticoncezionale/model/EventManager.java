/*
 * Builds, once, a capped list of upcoming stop, start and purchase-reminder entries from the rows
 * MyDatabase.fetchDate returns, and shares it through one lazily created instance. getEvents
 * caches its result until clearEvents drops it; the next call then rereads the database and the
 * preferences. Each row's milliseconds value is compared with today's midnight, and a start row
 * can add an extra buy entry placed days_buy days earlier.
 */
package com.vellatro.anelloanticoncezionale.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.vellatro.anelloanticoncezionale.MyDatabase;
import com.vellatro.anelloanticoncezionale.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventManager {

    private static EventManager mInstance= null;
    private List<Event> events;

    public EventManager() {
    }

    /**
     * Creates the instance on the first call, without synchronization.
     */
    public static EventManager getInstance() {

        if (mInstance == null) {
            mInstance = new EventManager();
        }
        return mInstance;
    }

    public  List<Event> getEvents(Context context) {

        // A list that is not null is returned as it is, so changes to the rows or preferences
        // after the first call show up only after clearEvents.
        if (events == null) {
            events = new ArrayList<>();
            Calendar cal = Calendar.getInstance();
            Calendar calevent = Calendar.getInstance();

            // cal becomes today's midnight, which is the cutoff for past rows and the base for
            // every days count.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean swBUY = prefs.getBoolean("switch_buy", false);
            String daysBUY = prefs.getString("days_buy", null);
            long millisecond;

            SimpleDateFormat formatDate = new SimpleDateFormat("dd-MM-yyyy");

            MyDatabase db = new MyDatabase(context);
            db.open();

            int listview_row_limit = 10; // Limite eventi

            Cursor cursorTmp = db.fetchDate();
            if (cursorTmp.moveToFirst()){
                do {

                    millisecond = Long.parseLong(cursorTmp.getString(cursorTmp.getColumnIndex("milliseconds")));


                    if(millisecond >= cal.getTimeInMillis()) {

                        Event event = new Event();
                        if (cursorTmp.getString(cursorTmp.getColumnIndex("type")).equals("end")) {
                            event.title = context.getString(R.string.notStop);
                            event.imageName = "cerchio_rosso";
                        } else {
                            event.title = context.getString(R.string.notStart);
                            event.imageName = "cerchio_verde";

                            if (swBUY) {
                                if (daysBUY != null) {

                                    // days_buy must hold a whole number here; with a value of 3
                                    // and a start at midnight, the reminder falls 3 days before
                                    // the start.
                                    int  giorni = Integer.parseInt(daysBUY);
                                    calevent.setTimeInMillis(millisecond);
                                    calevent.add(Calendar.DAY_OF_YEAR, -giorni);

                                    // Buy reminder only if it falls today or later
                                    if ( calevent.getTimeInMillis() >= cal.getTimeInMillis()) {

                                        Event eventbuy = new Event();
                                        eventbuy.title = context.getString(R.string.notBuy);
                                        eventbuy.imageName = "buy_icon";

                                        eventbuy.description = context.getString(R.string.place_on) + " " + formatDate.format(new Date(calevent.getTimeInMillis()));
                                        // Today minus the event time, so future entries get
                                        // negative counts: a reminder at midnight 2 days ahead
                                        // gives -2, rounded so a summer-time change that makes a
                                        // day 23 or 25 hours long does not shift the count.
                                        long days = Math.round((cal.getTimeInMillis() - calevent.getTimeInMillis()) / (24 * 60 * 60 * 1000.0));
                                        eventbuy.days = days + " " + context.getString(R.string.sm_day);
                                        // The buy entry is added before the start entry it belongs
                                        // to.
                                        events.add(eventbuy);
                                    }
                                }
                            }
                        }

                        String date = formatDate.format(new Date(millisecond));
                        long days = Math.round((cal.getTimeInMillis() - millisecond) / (24 * 60 * 60 * 1000.0));
                        event.days = days + " " + context.getString(R.string.sm_day);
                        event.description = context.getString(R.string.place_on) + " " + date;
                        events.add(event);
                    }
                }
                while (cursorTmp.moveToNext() && events.size() < listview_row_limit );
            }
            cursorTmp.close();
            db.close();
        }
        return events;
    }

    public void clearEvents() {

        events = null;
    }
}
