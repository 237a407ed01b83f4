/*
 * Holds the ring arithmetic: each cycle starts with an insertion, the removal comes 21 days later,
 * and the next insertion comes 28 days after the previous one. databaseSetting writes those dates
 * as millisecond rows. setNotification works out the next insertion and removal from the saved
 * start date, stores them, and schedules repeating alarms to the receivers. Both alarm helpers
 * build the same PendingIntent for a given receiver class, so a new alarm replaces the old one and
 * cancel finds it.
 */
package com.vellatro.anelloanticoncezionale;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.vellatro.anelloanticoncezionale.Receiver.BuyNotification;
import com.vellatro.anelloanticoncezionale.Receiver.EndNotification;
import com.vellatro.anelloanticoncezionale.Receiver.StartNotification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Funzioni comuni: calendario dell'anello, legenda, promemoria e notifiche
 */
public class Utility {
    // ogni ciclo dura 28 giorni: 21 con l'anello e 7 senza
    private static final int CYCLE = 28;
    private static final int RING_DAYS = 21;
    /**
     * The same channel id is used to create the channel and to build every notification here.
     */
    private static final String CHANNEL = "anello";

    /**
     * Porta una data "d-M-yyyy" nel formato "dd-MM-yyyy"
     */
    public String normalize(String date) {
        // For example, "5-3-2021" splits into 5, 3 and 2021 and becomes "05-03-2021". The year is
        // copied without parsing. Input with fewer than two dashes fails on the array index.
        String[] parts = date.split("-");
        return String.format(Locale.US, "%02d-%02d-%s", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), parts[2]);
    }

    /**
     * Riempie il database dalla data di inizio fino alla data di fine: per ogni ciclo una riga
     * "start" (inserimento) e una "end" (rimozione, 21 giorni dopo), in millisecondi e in ordine
     */
    public void databaseSetting(Calendar start, Calendar end, MyDatabase db, Context context) {
        // start is cloned so the caller's Calendar is not moved forward, and stop is reused for
        // each removal date.
        Calendar cal = (Calendar) start.clone();
        Calendar stop = Calendar.getInstance();
        db.mDb.beginTransaction();
        // A cycle is written only while its insertion is before end, so the last removal can fall
        // after end. Example: a 20-year span of 7305 days gives insertions at 0, 28 … 7280, which
        // is 261 cycles and 522 rows.
        while (cal.before(end)) {
            db.insertDate(String.valueOf(cal.getTimeInMillis()), "start");
            stop.setTimeInMillis(cal.getTimeInMillis());
            // Adding calendar days keeps the start's time of day across daylight-saving changes,
            // which fixed 24-hour millisecond steps would not.
            stop.add(Calendar.DAY_OF_YEAR, RING_DAYS);
            db.insertDate(String.valueOf(stop.getTimeInMillis()), "end");
            cal.add(Calendar.DAY_OF_YEAR, CYCLE);
        }
        db.mDb.setTransactionSuccessful();
        db.mDb.endTransaction();
    }

    /**
     * Mostra la legenda dei colori del calendario
     */
    public void legenda(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.action_legenda)
                .setMessage(Html.fromHtml(activity.getString(R.string.legendaMsg)))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Salva il prossimo inserimento (nextStart) e la prossima rimozione (nextStop) da oggi in poi
     * e imposta gli allarmi che li ricordano ogni 28 giorni, più quello per l'acquisto se attivo
     */
    public void setNotification(Context context) throws ParseException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // DATA must hold a dd-MM-yyyy date. Otherwise parse throws a ParseException to the caller
        // before anything is saved.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Calendar today = Calendar.getInstance();
        // today is set to midnight, so an insertion or removal that falls today is not before it
        // and is kept instead of being pushed a cycle ahead.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        Calendar nextStart = Calendar.getInstance();
        nextStart.setTime(dateFormat.parse(prefs.getString("DATA", "")));
        Calendar nextStop = (Calendar) nextStart.clone();
        // The removal is worked out from the original start, and then each date moves forward on
        // its own. Example: a start 3 days ago gives an insertion in 25 days and a removal in 18
        // days.
        nextStop.add(Calendar.DAY_OF_YEAR, RING_DAYS);
        while (nextStart.before(today)) {
            nextStart.add(Calendar.DAY_OF_YEAR, CYCLE);
        }
        while (nextStop.before(today)) {
            nextStop.add(Calendar.DAY_OF_YEAR, CYCLE);
        }
        prefs.edit().putString("nextStart", dateFormat.format(nextStart.getTime()))
                .putString("nextStop", dateFormat.format(nextStop.getTime())).commit();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        setAlarm(context, alarmManager, StartNotification.class, nextStart.getTimeInMillis());
        setAlarm(context, alarmManager, EndNotification.class, nextStop.getTimeInMillis());

        String daysBuy = prefs.getString("days_buy", null);
        if (prefs.getBoolean("switch_buy", false) && daysBuy != null) {
            // This shifts nextStart, which has already been saved. For example, days_buy 5 with an
            // insertion in 25 days puts the buy alarm at day 20.
            nextStart.add(Calendar.DAY_OF_YEAR, -Integer.parseInt(daysBuy));
            setAlarm(context, alarmManager, BuyNotification.class, nextStart.getTimeInMillis());
        } else {
            // The cancel matches the PendingIntent built the same way for BuyNotification, so
            // turning the switch off removes an earlier buy alarm.
            alarmManager.cancel(alarmIntent(context, BuyNotification.class));
        }
    }

    private void setAlarm(Context context, AlarmManager alarmManager, Class<?> receiver, long time) {
        // The alarm repeats every 28 days from its first trigger, which is midnight of the
        // computed day.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, CYCLE * AlarmManager.INTERVAL_DAY, alarmIntent(context, receiver));
    }

    private PendingIntent alarmIntent(Context context, Class<?> receiver) {
        // Request code 0 and one Intent per receiver class give each receiver a single alarm slot.
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, receiver), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Pubblica una notifica con titolo e testo
     */
    public void notificationBuild(Context context, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.cerchio_verde)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        // The notification id comes from the title. A new notification with the same title
        // replaces the one on screen, and different titles appear side by side.
        manager.notify(title.hashCode(), builder.build());
    }

    /**
     * Converte i dp in pixel
     */
    public static int dipToPixels(int dip) {
        // The system display density is used. For example, 8 dp at density 2.0 gives 16 px.
        return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
    }
}
