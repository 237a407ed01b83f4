/*
 * Shows the ring calendar. On start it counts the stored date rows. If there are none, it either
 * rebuilds them from the saved start date or asks the user for one, then restarts itself. Once
 * rows exist, a background task turns the start and end rows into calendar decorators. The start
 * date lives in shared preferences under the same DATA key that DatePreference uses, and the
 * rebuild is given a twenty-year range from it. Rebuilding from the picker runs on a worker thread
 * behind a progress dialog, which a handler closes on the main thread.
 */
package com.vellatro.anelloanticoncezionale;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.vellatro.anelloanticoncezionale.Decorator.RingEndDecorator;
import com.vellatro.anelloanticoncezionale.Decorator.RingPeriodDecorator;
import com.vellatro.anelloanticoncezionale.Decorator.RingStartDecorator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Set only in the empty-table branch of onCreate, and startDialog reads the chosen day
     * straight from its inner picker.
     */
    private DatePickerDialog datePicker;
    /**
     * Preference key for the ring start date as a dd-MM-yyyy string; it must match the key
     * DatePreference writes.
     */
    private final String DATA = "DATA";
    private SharedPreferences prefs;
    /**
     * startDate, endDate and dateFormat are created only when the table is empty, which is the
     * only path that reaches startDialog, so the worker thread never reads them unassigned.
     */
    private Calendar startDate;
    private Calendar endDate;
    private MaterialCalendarView matCal;
    private Utility ut;
    private MyDatabase db;
    private ProgressDialog pd;
    Toolbar toolbar;
    Handler handler;
    private SimpleDateFormat dateFormat;
    /**
     * Built off the main thread in DecorateTask.doInBackground and attached to the calendar in
     * onPostExecute.
     */
    RingPeriodDecorator ringPeriodDec;
    RingStartDecorator startDec;
    RingEndDecorator endDec;

    /**
     * The handler is built in the constructor, so it is tied to the main thread's looper. The
     * worker in startDialog posts an empty message to it so the progress dialog is dismissed on
     * that thread.
     */
    public MainActivity() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                pd.dismiss();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The transition animation runs only when the caller set the events extra and the
        // animation preference, which defaults to true, is on.
        if (getIntent().getBooleanExtra("events", false) && prefs.getBoolean("anim_switch", true)) {
            overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
        }

        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        matCal = findViewById(R.id.calendarView);

        // setta il primo giorno della settimana
        matCal.state().edit().setFirstDayOfWeek(Integer.parseInt(prefs.getString("first_day_calendar", "2"))).commit();
        // setta la visualizzazione dei giorni (altri mesi)
        matCal.setShowOtherDates(prefs.getBoolean("other_date", false) ? MaterialCalendarView.SHOW_OTHER_MONTHS : MaterialCalendarView.SHOW_DEFAULTS);
        // setta la dimensione del calendario quando lo smartphone è impostato su Large
        setCalendarScreenLarge();

        /*prendo il resto, se preferenze o dialog setting*/
        ut = new Utility();

        // Open the database
        db = new MyDatabase(getApplicationContext());
        db.open();

        // The row count decides the path: zero rows means the calendar has not been built yet. The
        // cursor is closed at once because only its count is needed.
        Cursor rows = db.fetchDate();
        int rowCount = rows.getCount();
        rows.close();
        if (rowCount == 0) {
            startDate = Calendar.getInstance();
            endDate = Calendar.getInstance();
            /*mi prendo la data di inizio e fine del calendario*/
            dateFormat = new SimpleDateFormat("dd-MM-yyyy");

            // A saved start date with an empty table is rebuilt synchronously here. The activity
            // then finishes and relaunches with the same intent, so the next onCreate finds rows
            // and takes the DecorateTask path.
            if (prefs.getString(DATA, null) != null) {

                // If parsing fails, both calendars keep the current instant and endDate is not
                // moved forward.
                try {
                    ///prendo la data di inizio
                    startDate.setTime(dateFormat.parse(prefs.getString(DATA, null)));
                    endDate.setTime(dateFormat.parse(prefs.getString(DATA, null)));
                    //aggiungo 20 anni
                    endDate.add(Calendar.YEAR, 20);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                ut.databaseSetting(startDate, endDate, db, getApplicationContext());
                db.close();
                Intent intent = getIntent();
                finish();
                startActivity(intent);

            } else {
                Log.d("ANELLO", "Creazione Database");

                Calendar newCalendar = Calendar.getInstance();
                // The date-set callback is empty because the chosen day is read from the dialog's
                // picker inside startDialog instead.
                datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    }
                }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

                datePicker.setTitle(getString(R.string.dtInizio));

                // The positive button is replaced so that pressing it starts the rebuild rather
                // than only closing the dialog.
                datePicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.set), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        startDialog();
                    }
                });

                // The negative button gets an empty label and no listener. Closing the dialog any
                // way other than the positive button leaves the table empty, so the next onCreate
                // asks again.
                datePicker.setButton(DialogInterface.BUTTON_NEGATIVE, "", (DialogInterface.OnClickListener) null);
                datePicker.show();

            }

        } else {
            // Rows exist, so the database is left open for DecorateTask, which closes it after
            // reading.
            new DecorateTask().execute();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean isReturn;
        // Each handled item returns true. The events item also finishes this activity so it is not
        // left on the back stack.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
            isReturn = true;
        } else if (id == R.id.action_legenda) {
            ut.legenda(this);
            isReturn = true;
        } else if (id == R.id.action_info) {
            Intent i = new Intent(this, InfoActivity.class);
            startActivity(i);
            isReturn = true;
        } else if (id == R.id.action_events) {
            Intent i = new Intent(this, NextEvents.class);
            startActivity(i);
            finish();
            isReturn = true;
        } else {
            isReturn = super.onOptionsItemSelected(item);
        }
        return isReturn;
    }


    /**
     * screenLayout packs several fields, so masking with SCREENLAYOUT_SIZE_MASK isolates the size
     * bucket before it is compared with the large and xlarge constants.
     */
    private void setCalendarScreenLarge() {
        // Large and xlarge screens get bigger tiles; other sizes keep the default tile size.
        if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)) {
            matCal.setTileSizeDp(70);
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            matCal.setTileSizeDp(100);
        }
    }


    /**
     * Runs the rebuild on a worker thread behind a progress dialog. It relies on startDate,
     * endDate, dateFormat and the open database set up by onCreate's empty-table branch.
     */
    private void startDialog() {
        // creo progress dialog
        pd = ProgressDialog.show(this, getString(R.string.progTitle), getString(R.string.progMsg));

        // avvio thread
        new Thread(new Runnable() {
            public void run() {
                String dateval = null;
                int lastDate, lastMonth, lastYear;
                lastYear = datePicker.getDatePicker().getYear();
                // DatePicker months are zero-based, so picking March gives 2 here and 3 in the
                // stored string.
                lastMonth = datePicker.getDatePicker().getMonth() + 1;
                lastDate = datePicker.getDatePicker().getDayOfMonth();

                // normalizza il formato della data
                dateval = String.valueOf(lastDate) + "-" + String.valueOf(lastMonth) + "-" + String.valueOf(lastYear);
                dateval = ut.normalize(dateval);

                // commit stores the value synchronously before the same key is read back and
                // parsed below.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(DATA, dateval);
                editor.commit();

                /*mi prendo la data di inizio e fine del calendario*/
                try {
                    //prendo la data di inizio
                    startDate.setTime(dateFormat.parse(prefs.getString(DATA, null)));
                    // endDate starts on the same day as startDate and is moved twenty years ahead,
                    // so databaseSetting receives a twenty-year range.
                    endDate.setTime(dateFormat.parse(prefs.getString(DATA, null)));
                    //aggiungo 20 anni
                    endDate.add(Calendar.YEAR, 20);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                ut.databaseSetting(startDate, endDate, db, getApplicationContext());
                // The database is closed before the restart, and the relaunched activity opens its
                // own instance in onCreate.
                db.close();
                try {
                    ut.setNotification(getApplicationContext());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Relaunching with the same intent makes onCreate run again and find rows. The
                // progress dialog is dismissed through the handler only after that.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
                handler.sendEmptyMessage(0);
            }

        }).start();

    }

    /**
     * Carica in background le date dell'anello e applica i decoratori al calendario
     */
    private class DecorateTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            //eseguire le funzioni pesanti da eseguire in parallelo
            Cursor startCursor = db.fetchDate("start");
            Cursor endCursor = db.fetchDate("end");
            List<CalendarDay> startList = new ArrayList<CalendarDay>();
            List<CalendarDay> endList = new ArrayList<CalendarDay>();

            if (startCursor.moveToFirst()) {
                do {
                    startList.add(CalendarDay.from(new Date(Long.parseLong(startCursor.getString(startCursor.getColumnIndex("milliseconds"))))));
                } while (startCursor.moveToNext());
            }
            startCursor.close();

            if (endCursor.moveToFirst()) {
                do {
                    endList.add(CalendarDay.from(new Date(Long.parseLong(endCursor.getString(endCursor.getColumnIndex("milliseconds"))))));
                } while (endCursor.moveToNext());
            }
            endCursor.close();
            // The database is closed only after both cursors are fully read. This matches the open
            // in onCreate for the decorating path.
            db.close();

            ringPeriodDec = new RingPeriodDecorator(getApplicationContext(), startList, endList);
            startDec = new RingStartDecorator(getApplicationContext(), startList);
            endDec = new RingEndDecorator(getApplicationContext(), endList);

            //se il primo giorno della settimana non è impostato lo setta a 2
            if (prefs.getString("first_day_calendar", "0").equals("0")) {
                prefs.edit().putString("first_day_calendar", "2").commit();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            //eseguire le modifiche grafiche predefinite o aggiornare la UI
            Calendar calendarNow = Calendar.getInstance();
            matCal.setSelectedDate(calendarNow);//torno al giorno attuale
            // The visible range spans 24 months either side of today. Adding 24 sets the maximum,
            // then adding -48 to the same instance lands 24 months before today for the minimum.
            // Both limits take effect at the single commit.
            calendarNow.add(Calendar.MONTH, 24);
            MaterialCalendarView.StateBuilder range = matCal.state().edit().setMaximumDate(calendarNow);
            calendarNow.add(Calendar.MONTH, -48);
            range.setMinimumDate(calendarNow).commit();
            matCal.addDecorator(ringPeriodDec);
            matCal.addDecorator(startDec);
            matCal.addDecorator(endDec);
            // Any tap clears the selection and reselects today, so the highlighted day stays the
            // current date.
            matCal.setOnDateChangedListener(new OnDateSelectedListener() {
                @Override
                public void onDateSelected(@NonNull MaterialCalendarView materialCalendarView, @NonNull CalendarDay calendarDay, boolean selected) {
                    materialCalendarView.clearSelection();
                    //mantiene selezionato il giorno attuale
                    materialCalendarView.setSelectedDate(new Date());
                }
            });

            // settare le opzioni iniziali al primo avvio
            if (prefs.getBoolean("first", true)) {
                // The first-run flag is cleared before the legend is shown, so the legend appears
                // automatically only once.
                prefs.edit().putBoolean("first", false).commit();
                ut.legenda(MainActivity.this);
            }
        }
    }
}
