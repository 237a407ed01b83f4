package com.vellatro.anelloanticoncezionale;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Questa classe gestisce le operazioni con il database dell'applicazione
 */
public class MyDatabase {


    static class DateMetaData {

        static final String DATE_TABLE = "Date";
        static final String ID = "_id";
        static final String DATE_NAME_KEY = "milliseconds";
        static final String DATE_TYPE_KEY = "type";
    }

    /**
     * The date is stored as text, so lookups compare it as a string and not as a number.
     */
    private static final String DATE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + DateMetaData.DATE_TABLE + " (" + DateMetaData.ID + " integer primary key autoincrement, " +
            DateMetaData.DATE_NAME_KEY + " text not null, " + DateMetaData.DATE_TYPE_KEY + " text not null)";

    Context mContext;
    private static final String DB_NAME = "anelloDb";
    private static final int DB_VERSION = 1;

    /* The database */
    SQLiteDatabase mDb;

    /* Database helper */
    DbHelper mDbHelper;

    /**
     * Costruttore
     */
    public MyDatabase(Context ctx) {
        mContext = ctx;
        mDbHelper = new DbHelper(ctx, DB_NAME, null, DB_VERSION);
    }

    /**
     * Apre il database
     */
    public void open() {
        // Runs DbHelper.onCreate on first use, so the table exists before any query.
        mDb = mDbHelper.getWritableDatabase();
    }

    /**
     * Close database
     */
    public void close() {
        // Requires open() to have been called first, since mDb is otherwise null.
        mDb.close();

    }

    /**
     * Inserisce una nuova data in millisecondi con il suo tipo.
     */
    public void insertDate(String name, String type) {
        ContentValues cv = new ContentValues();
        cv.put(DateMetaData.DATE_NAME_KEY, name);
        cv.put(DateMetaData.DATE_TYPE_KEY, type);
        mDb.insert(DateMetaData.DATE_TABLE, null, cv);
    }


    /**
     * Elimina tutte le date
     */
    public void deleteAllDate() {
        mDb.delete(DateMetaData.DATE_TABLE, null, null);
    }


    /**
     * Prende cursor di tutte le date
     */
    public Cursor fetchDate() {
        return mDb.query(DateMetaData.DATE_TABLE, null, null, null, null, null, null);
    }

    /**
     * Prende la data in millisecondi e verifica se esiste
     */
    public Cursor fetchDate(long milliseconds) {
        // The number is placed directly into the SQL; a long has no quote characters, so the
        // clause is well formed.
        return mDb.query(DateMetaData.DATE_TABLE, new String[]{DateMetaData.ID, DateMetaData.DATE_NAME_KEY, DateMetaData.DATE_TYPE_KEY}, DateMetaData.DATE_NAME_KEY + "=" + milliseconds, null, null, null, null);
    }

    /**
     * Filtra solo l'oggetto con il dato tipo
     */
    public Cursor fetchDate(String type) {
        // The type is passed as a bound argument. The column list includes _id, which Android
        // cursor adapters expect.
        return mDb.query(DateMetaData.DATE_TABLE, new String[]{DateMetaData.ID, DateMetaData.DATE_NAME_KEY, DateMetaData.DATE_TYPE_KEY}, DateMetaData.DATE_TYPE_KEY + "=?", new String[]{type}, null, null, null);
    }

    /**
     * classe che crea il database
     */
    private class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Crea i database
         */
        @Override
        public void onCreate(SQLiteDatabase _db) {
            _db.execSQL(DATE_TABLE_CREATE);
        }

        /**
         * Aggiorna i database
         */
        @Override
        public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
        }

    }

}
