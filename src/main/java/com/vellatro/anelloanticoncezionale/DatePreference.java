package com.vellatro.anelloanticoncezionale;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.vellatro.anelloanticoncezionale.model.EventManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Classe che implementa il picker per la selezione della data iniziale dell'anello
 */
public class DatePreference extends DialogPreference {
    private final String DATA = "DATA";
    private int lastDate = 0, lastMonth = 0, lastYear = 0;
    private String dateval;
    private CharSequence mSummary;

    private MyDatabase db;
    private Utility ut;
    private ProgressDialog pd;

    private DatePicker picker = null;
    SharedPreferences prefs;
    private Calendar startDate = Calendar.getInstance();
    private Calendar endDate = Calendar.getInstance();

    Handler handler;
    private SimpleDateFormat dateFormat;

    /**
     * Costruttore
     *
     * @param ctxt  contesto
     * @param attrs attributi
     */
    public DatePreference(Context ctxt, AttributeSet attrs) {

        super(ctxt,attrs);

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The handler is created on the thread that builds the preference, so the dismiss runs
        // there and not on the worker thread that sends the message.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                pd.dismiss();
            }
        };

        //valore di default quando la data non è ancora stata impostata
        String textData = prefs.getString(DATA,getContext().getString(R.string.noDate));

        // The stored value is split on "-" as day-month-year; the default "no date" text usually
        // fails to parse and lands in the catch, which falls back to today.
        try {
            lastYear = getYear(textData);
            lastMonth = getMonth(textData);
            lastDate = getDate(textData);
        }catch(Exception e){
            System.out.println("DATA non ancora impostata");
            /*SETTA la data di oggi */
            dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            Calendar cal = Calendar.getInstance();
            lastYear = getYear(dateFormat.format(cal.getTime()));
            lastMonth = getMonth(dateFormat.format(cal.getTime()));
            lastDate = getDate(dateFormat.format(cal.getTime()));
        }

        setSummary(textData);
        setPositiveButtonText(getContext().getString(R.string.set));
        setNegativeButtonText(getContext().getString(R.string.cancel));
    }

    /**
     * Prendo solo l'anno passando la data come stringa
     */
    public static int getYear(String dateval) {
        // Index 2 of a "dd-MM-yyyy" string, so "05-03-2021" gives 2021; a string with fewer than
        // three parts throws.
        return Integer.parseInt(dateval.split("-")[2]);
    }

    /**
     * Prendo solo il mese passando la data come stringa
     */
    public static int getMonth(String dateval) {
        // The month is 1-based here ("05-03-2021" gives 3), unlike Calendar and DatePicker, which
        // count from 0.
        return Integer.parseInt(dateval.split("-")[1]);
    }

    /**
     * Prendo solo il giorno passando la data come stringa
     */
    public static int getDate(String dateval) {
        return Integer.parseInt(dateval.split("-")[0]);
    }

    /**
     * Crea il picker della data da mostrare nel dialog
     */

    @Override
    protected View onCreateDialogView() {
        picker = new DatePicker(getContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            picker.setCalendarViewShown(false);
        }
        return (picker);
    }

    /**
     * Modifica quando apro il picker che prenda come valore corrente e non quello impostato al primo tocco
     */
    @Override
    protected void onBindDialogView(@NonNull View v) {
        super.onBindDialogView(v);
        // DatePicker months are 0-based, so the stored 1-based month is reduced by one.
        picker.updateDate(lastYear, lastMonth - 1, lastDate);
    }

    /**
     * Analizza il risultato dell'operazione: se è stata selezionata una nuova data viene salvata come stringa nel formato dd-mm-yyyy
     * viene poi creato il database dei mesi per l'anello a partire dalla data selezionata
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        String dateval = null;

        if (positiveResult) {
            ut = new Utility();
            lastYear = picker.getYear();
            // Converts back to the 1-based month used in the stored string.
            lastMonth = picker.getMonth() + 1;
            lastDate = picker.getDayOfMonth();
            // normalizza il formato della data
            dateval = String.valueOf(lastDate) + "-" + String.valueOf(lastMonth) + "-" + String.valueOf(lastYear);
            // The raw concatenation can give "5-3-2021"; after normalization it should match the
            // "dd-MM-yyyy" pattern used for parsing and comparison.
            dateval = ut.normalize(dateval);

            if (!isSameDate(dateval)) {
                // salverà solo se si cambia valore
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(DATA, dateval);
                // commit writes synchronously, so the reads of DATA just below see the new value.
                editor.commit();
                setSummary(dateval);

                // Clears the cached events before the table is rebuilt from the new start date.
                EventManager.getInstance().clearEvents();

                db = new MyDatabase(getContext());
                db.open();
                /*mi prendo la data di inizio e fine del calendario*/
                dateFormat = new SimpleDateFormat("dd-MM-yyyy");

                try {
                    //prendo la data di inizio
                    startDate.setTime(dateFormat.parse(prefs.getString(DATA, null)));
                    endDate.setTime(dateFormat.parse(prefs.getString(DATA, null)));
                    //aggiungo 20 anni
                    endDate.add(Calendar.YEAR, 20);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                //avvio thread per la creazione del database
                startDialog();
            }
        }

    }

    /**
     * Prendo il valore dalle stringhe pescando la stringa a partire dall'indice
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    /**
     * In caso ci sia un valore di DATA salvato lo prende e setta la data nel picker
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        dateval = null;
        // "0" stands for "nothing saved", and today's date is used in that case; a value that
        // fails to parse also leaves cal at today.
        String data = prefs.getString(DATA, "0");
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

        if (!data.equals("0")) {
            try {
                cal.setTime(dateFormat.parse(data));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Formatting through the pattern guarantees three "-" parts for the getters below.
        dateval = dateFormat.format(cal.getTime());
        lastYear = getYear(dateval);
        lastMonth = getMonth(dateval);
        lastDate = getDate(dateval);
    }

    /**
     * Modifica il testo di partenza inserendo il dateval settato dal picker
     */
    public void setText(String text) {
        final boolean wasBlocking = shouldDisableDependents();
        dateval = text;
        persistString(text);
        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    public String getText() {
        return (dateval);
    }

    @Override
    public CharSequence getSummary() {
        return mSummary;
    }

    /**
     * se il summary cambia aggiorna
     */
    @Override
    public void setSummary(CharSequence summary) {

        // Equal or both-null summaries return early, so notifyChanged fires only on a real change.
        if ((summary == null && mSummary == null) || (summary != null && summary.equals(mSummary))) {
            return;
        } else {
            mSummary = summary;
            notifyChanged();
            return;
        }
    }

    /**
     * Verifica se la data selezionata è uguale a quella gia inserita
     */
    private boolean isSameDate(String date) {
        // Compares plain strings, so the stored value and the argument must share the same
        // normalized format.
        String d = prefs.getString(DATA, "0");
        if (d.equals(date)) {
            return true;
        } else {
            return false;
        }
    }


    private void startDialog() {
        // creo progress dialog
        pd = ProgressDialog.show(getContext(), getContext().getString(R.string.progTitle), getContext().getString(R.string.progMsg));

        // avvio thread
        new Thread(new Runnable() {
            public void run() {
                Cursor cursorTmp = db.fetchDate();
                // An empty table is only filled. An existing one is emptied and refilled, and
                // MainActivity is then restarted in a fresh task so it redraws from the new rows.
                if (cursorTmp.getCount() == 0) {
                    // avvio la creazione del database
                    ut.databaseSetting(startDate, endDate, db,getContext());
                } else if (cursorTmp.getCount() != 0) {

                    db.deleteAllDate();
                    ut.databaseSetting(startDate, endDate, db,getContext());

                    Intent intent = new Intent(getContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getContext().startActivity(intent);
                }
                cursorTmp.close();
                db.close();
                /* imposto le notifiche */
                try {
                    ut.setNotification(getContext());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Sent last, so the progress dialog stays up until the rebuild and the
                // notification setup have finished.
                handler.sendEmptyMessage(0);
            }

        }).start();

    }
}
