package com.priviza.core.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns PriviZa.db at version 3.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes the next database open call onUpgrade with the version stored in
     * the file.
     */
    static final int DataBaseVersion = 3;
    static final String DataBaseName = "PriviZa.db";

    public DatabaseHelper(Context context) {

        super(context, DataBaseName, null, DataBaseVersion);

    }

    @Override
    public void onCreate(SQLiteDatabase DB) {

        CreateTablesIfNotExist(DB);

    }

    public void CreateTablesIfNotExist(SQLiteDatabase DB) {

        Cursor cursor;

        cursor = DB.rawQuery("PRAGMA table_info(Mapping)", null);
        if (!cursor.moveToNext()) {
            CreateMappingTable(DB);
        }
        cursor.close();

        cursor = DB.rawQuery("PRAGMA table_info(Articles)", null);
        if (!cursor.moveToNext()) {
            CreateArticlesTable(DB);
        }
        cursor.close();

        cursor = DB.rawQuery("PRAGMA table_info(MedicalCenters)", null);
        if (!cursor.moveToNext()) {
            CreateMedicalCentersTable(DB);
        }
        cursor.close();

        cursor = DB.rawQuery("PRAGMA table_info(BarNotifications)", null);
        if (!cursor.moveToNext()) {
            createBarNotificationsTable(DB);
        }
        cursor.close();
    }

    private void CreateMappingTable(SQLiteDatabase DB) {

        DB.execSQL("CREATE TABLE Mapping (ID INTEGER PRIMARY KEY AUTOINCREMENT, Section TEXT, ValueID NUMERIC, Value_EN TEXT, Value_FA TEXT)");

    }

    private void CreateArticlesTable(SQLiteDatabase DB) {

        DB.execSQL("CREATE TABLE Articles (ID INTEGER PRIMARY KEY, Title TEXT, Contents TEXT, Cover TEXT, PublishDate NUMERIC, Categories TEXT, ReadStatus NUMERIC,CachedDate NUMERIC)");

    }

    private void CreateCachedFilesTable(SQLiteDatabase DB) {

        DB.execSQL("CREATE TABLE CachedFiles (ID TEXT PRIMARY KEY, CachedDate NUMERIC)");

    }

    private void CreateMedicalCentersTable(SQLiteDatabase DB) {

        DB.execSQL("CREATE TABLE MedicalCenters (ID INTEGER PRIMARY KEY, Name TEXT, Description TEXT, Address TEXT, PhoneNumber NUMERIC, Type NUMERIC, City NUMERIC, Latitude NUMERIC, Longitude NUMERIC)");

    }

    private void createBarNotificationsTable(SQLiteDatabase DB) {

        DB.execSQL("CREATE TABLE BarNotifications (ID INTEGER PRIMARY KEY, Data TEXT)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase DB, int OldVersion, int NewVersion) {

        CreateTablesIfNotExist(DB);

        // OldVersion is a parameter that setVersion does not change, so at most one of these
        // blocks runs. From version 1, Articles is rebuilt with CachedDate already in it; from
        // version 2, only that column is added.
        if (OldVersion == 1) {

            DB.execSQL("DROP TABLE IF EXISTS Articles");
            CreateArticlesTable(DB);
            DB.setVersion(OldVersion + 1);
        }

        if (OldVersion == 2) {

            DB.execSQL("ALTER TABLE Articles ADD COLUMN CachedDate NUMERIC");
            DB.setVersion(OldVersion+1);
        }


    }

    @Override
    public void onDowngrade(SQLiteDatabase DB, int OldVersion, int NewVersion) {

        // BarNotifications is not dropped, so its rows survive a downgrade, while the three
        // dropped tables come back empty through CreateTablesIfNotExist.
        DB.execSQL("DROP TABLE IF EXISTS Mapping");
        DB.execSQL("DROP TABLE IF EXISTS Articles");
        DB.execSQL("DROP TABLE IF EXISTS MedicalCenters");

        CreateTablesIfNotExist(DB);
        DB.setVersion(NewVersion);

    }

}
