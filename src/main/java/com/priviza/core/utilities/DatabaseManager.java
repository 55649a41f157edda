/*
 * Shares one SQLiteDatabase across the app through a lazily built singleton with a reference
 * count. Callers pair openDatabase with closeDatabase. The first open after the count reaches zero
 * reopens through the stored DatabaseHelper, and the last close shuts the connection. After each
 * reopen its own copy of the table checks creates any of four tables still missing.
 */
package com.priviza.core.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {

    private static DatabaseManager instance;
    private static SQLiteOpenHelper mDatabaseHelper;

    private SQLiteDatabase mDatabase;

    private int mOpenCounter;


    // Ensure Initialization takes place only once
    private static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            // The helper is static and set only with the first instance, so contexts passed to
            // later getInstance calls are ignored.
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance(Context context) {

        if (instance == null) {
            initializeInstance(new DatabaseHelper(context));
        }

        return instance;
    }



    // The database is closed only after every caller that opened it has closed it
    public synchronized SQLiteDatabase openDatabase() {

        mOpenCounter++;
        // The count test is needed because closeDatabase leaves mDatabase non-null after closing
        // it. getWritableDatabase first runs the helper's onCreate or onUpgrade, so the check
        // below only creates tables still missing after that.
        if(mDatabase == null || mOpenCounter == 1) {
            mDatabase = mDatabaseHelper.getWritableDatabase();
            CreateTablesIfNotExist(mDatabase);
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {

        // Each call must match one earlier openDatabase; after three opens the connection closes
        // only on the third close.
        mOpenCounter--;
        if(mOpenCounter == 0 && mDatabase != null) {
            mDatabase.close();
        }
    }



    public void CreateTablesIfNotExist(SQLiteDatabase DB) {

        Cursor cursor;

        cursor = DB.rawQuery("PRAGMA table_info(Mapping)", null);
        if (!cursor.moveToNext()) {
            createMappingTable(DB);
        }
        cursor.close();

        cursor = DB.rawQuery("PRAGMA table_info(Articles)", null);
        if (!cursor.moveToNext()) {
            createArticlesTable(DB);
        }
        cursor.close();

        cursor = DB.rawQuery("PRAGMA table_info(MedicalCenters)", null);
        if (!cursor.moveToNext()) {
            createMedicalCentersTable(DB);
        }
        cursor.close();

        cursor = DB.rawQuery("PRAGMA table_info(BarNotifications)", null);
        if (!cursor.moveToNext()) {
            createBarNotificationsTable(DB);
        }

        cursor.close();

    }

    private void createMappingTable(SQLiteDatabase DB) {

        DB.execSQL("CREATE TABLE Mapping (ID INTEGER PRIMARY KEY, Section TEXT, ValueID NUMERIC, Value_EN TEXT, Value_FA TEXT)");

    }

    private void createArticlesTable(SQLiteDatabase DB) {

        DB.execSQL("CREATE TABLE Articles (ID INTEGER PRIMARY KEY, Title TEXT, Contents TEXT, Cover TEXT, PublishDate NUMERIC, Categories TEXT, ReadStatus NUMERIC)");

    }

    private void createMedicalCentersTable(SQLiteDatabase DB) {

        DB.execSQL("CREATE TABLE MedicalCenters (ID INTEGER PRIMARY KEY, Name TEXT, Description TEXT, Address TEXT, PhoneNumber NUMERIC, Type NUMERIC, City NUMERIC, Latitude NUMERIC, Longitude NUMERIC)");

    }

    private void createBarNotificationsTable(SQLiteDatabase DB) {

        DB.execSQL("CREATE TABLE BarNotifications (ID INTEGER PRIMARY KEY, Data TEXT)");

    }

}
