/*
 * Keeps server-supplied lookup lists cached in the Mapping table: country codes, article
 * categories, talking room categories and beauty consulting system messages. Each value is one row
 * under a Section name, with text in Value_EN and Value_FA. The update and cache methods fetch a
 * list with TransportDriver.getMapping, delete that section's rows and insert the new ones. The
 * has methods tell whether a section holds any rows, and the query methods read one language
 * column back as Mapping objects or id-to-text maps. Every database access goes through
 * DatabaseManager's counted open and close.
 */
package com.priviza.core.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priviza.core.Codes;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.Mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MappingManager {

    /**
     * Used both to open the shared database and to build the request Data objects.
     */
    Context context;

    public MappingManager(Context context) {

        this.context = context;

    }

    /**
     * COUNT(*) without grouping always returns one row, so the result is true exactly when at
     * least one CountryCodes row is cached. The other has methods follow the same pattern for
     * their sections.
     */
    public boolean hasSufficientCountryCodeMapping() {

        boolean Result = false;

        SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM Mapping WHERE Section = 'CountryCodes'", null);

        if (cursor.moveToNext()) {

            if (cursor.getInt(0) > 0) {
                Result = true;
            }

        }

        cursor.close();
        DatabaseManager.getInstance(context).closeDatabase();

        return Result;
    }

    public boolean hasSufficientArticleCategoryMapping() {

        boolean Result = false;
        SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM Mapping WHERE Section = 'ArticleCategories'", null);

        if (cursor.moveToNext()) {

            if (cursor.getInt(0) > 0) {
                Result = true;
            }

        }

        cursor.close();
        DatabaseManager.getInstance(context).closeDatabase();

        return Result;
    }

    public boolean hasSufficientBeautyConsultingSystemMessagesMapping() {

        boolean Result = false;
        SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM Mapping WHERE Section = 'BeautyConsultingSystemMessages'", null);

        if (cursor.moveToNext()) {

            if (cursor.getInt(0) > 0) {
                Result = true;
            }

        }

        cursor.close();
        DatabaseManager.getInstance(context).closeDatabase();

        return Result;
    }

    public boolean hasTalkingRoomCategories() {

        boolean Result = false;
        SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM Mapping WHERE Section = 'TalkingRoomCategories'", null);

        if (cursor.moveToNext()) {

            if (cursor.getInt(0) > 0) {
                Result = true;
            }

        }

        cursor.close();
        DatabaseManager.getInstance(context).closeDatabase();

        return Result;
    }

    /**
     * Returns TransportDriver.getList's answer for the request directly; this method neither reads
     * nor writes the Mapping table.
     */
    public List<Data> getArticleCategoriesList() {

        Data data = new Data(context);
        data.requestCode = Codes.REQUEST_GET_ARTICLE_CATEGORIES;
        return TransportDriver.getList(data);

    }

    /**
     * Reads only the cache; an empty CountryCodes section gives an empty list.
     */
    public List<Mapping> getCachedCountryCodesList(String selectedLanguage) {

        return queryMapping("CountryCodes", selectedLanguage);

    }

    public List<Mapping> getCachedArticleCategoriesList(String selectedLanguage) {

        return queryMapping("ArticleCategories", selectedLanguage);

    }

    public List<Mapping> getTalkingRoomCategoriesList(String selectedLanguage) {

        return queryMapping("TalkingRoomCategories", selectedLanguage);

    }

    /**
     * The language string picks the column by name: "fa" in any case reads and sorts by Value_FA,
     * "en" by Value_EN. Any other value names a column neither schema has, and rawQuery throws.
     * Rows come back sorted by that text.
     */
    private List<Mapping> queryMapping(String Section, String Language) {

        List<Mapping> categoryList = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
        Cursor cursor = db.rawQuery("SELECT ValueID, Value_" + Language.toUpperCase() + " FROM Mapping WHERE Section = '" + Section +
                "' ORDER BY Value_" + Language.toUpperCase(), null);
        Mapping mapping;

        while (cursor.moveToNext()) {

            mapping = new Mapping();
            mapping.id = cursor.getLong(0);
            mapping.value = cursor.getString(1);

            categoryList.add(mapping);

        }

        cursor.close();
        DatabaseManager.getInstance(context).closeDatabase();

        return categoryList;

    }

    /**
     * A repeated ValueID keeps the text of the later row in sort order, and the HashMap drops the
     * order the query produced.
     */
    public Map<Long, String> getArticleCategoriesMap(String selectedLanguage) {

        Map<Long, String> ArticleCategoryMapping = new HashMap<>();
        List<Mapping> ArticleCategories = getCachedArticleCategoriesList(selectedLanguage);
        for (Mapping mapping : ArticleCategories) {

            ArticleCategoryMapping.put(mapping.id, mapping.value);

        }

        return ArticleCategoryMapping;
    }

    public Map<Integer, String> getTalkingRoomCategoriesMap(String selectedLanguage) {

        Map<Integer, String> Result = new HashMap<>();
        List<Mapping> TalkingRoomCategories = getTalkingRoomCategoriesList(selectedLanguage);
        for (Mapping mapping : TalkingRoomCategories) {

            // The long id is narrowed to int, so ids outside the int range wrap around.
            Result.put((int)mapping.id, mapping.value);

        }

        return Result;
    }

    /**
     * Returns false and leaves the cached rows untouched when the fetch gives null. Otherwise it
     * replaces the whole ArticleCategories section and returns true even if some inserts failed,
     * since insertMappingToDataBase reports and swallows its own errors. An empty list clears the
     * section.
     */
    public boolean updateArticleCategoriesMapData() {

        Data data = new Data(context);
        data.requestCode = Codes.REQUEST_GET_ARTICLE_CATEGORIES;

        List<Mapping> ArticleCategoriesMapping = TransportDriver.getMapping(data);

        if (context != null && ArticleCategoriesMapping != null) {

            SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
            // Deleting first means the section ends up holding exactly the fetched values, with no
            // stale ids left over.
            db.execSQL("DELETE FROM Mapping WHERE Section = 'ArticleCategories'");

            for (Mapping mapping : ArticleCategoriesMapping) {

                insertMappingToDataBase(db, "ArticleCategories", mapping.id, mapping.value_en, mapping.value_fa);

            }

            DatabaseManager.getInstance(context).closeDatabase();

            return true;

        } else return false;

    }

    /**
     * Same replace-on-success rule as updateArticleCategoriesMapData, applied to the
     * TalkingRoomCategories section.
     */
    public boolean updateTalkingRoomCategories() {

        Data data = new Data(context);
        data.requestCode = Codes.REQUEST_GET_TALKING_ROOM_CATEGORIES;

        List<Mapping> TalkingRoomCategoriesMapping = TransportDriver.getMapping(data);

        if (context != null && TalkingRoomCategoriesMapping != null) {

            SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
            db.execSQL("DELETE FROM Mapping WHERE Section = 'TalkingRoomCategories'");

            for (Mapping mapping : TalkingRoomCategoriesMapping) {

                insertMappingToDataBase(db, "TalkingRoomCategories", mapping.id, mapping.value_en, mapping.value_fa);

            }

            DatabaseManager.getInstance(context).closeDatabase();

            return true;

        } else return false;

    }

    /**
     * Same replace-on-success rule for BeautyConsultingSystemMessages; in this class only the
     * matching has method reads that section.
     */
    public boolean updateBeautyConsultingSystemMessages() {

        Data data = new Data(context);
        data.requestCode = Codes.REQUEST_GET_BEAUTY_CONSULTING_SYSTEM_MESSAGES;

        List<Mapping> BeautyConsultingSystemMessagesMapping = TransportDriver.getMapping(data);

        if (context != null && BeautyConsultingSystemMessagesMapping != null) {

            SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
            db.execSQL("DELETE FROM Mapping WHERE Section = 'BeautyConsultingSystemMessages'");

            for (Mapping mapping : BeautyConsultingSystemMessagesMapping) {

                insertMappingToDataBase(db, "BeautyConsultingSystemMessages", mapping.id, mapping.value_en, mapping.value_fa);

            }

            DatabaseManager.getInstance(context).closeDatabase();

            return true;

        } else return false;

    }

    /**
     * Like getArticleCategoriesList, asks for country codes directly and bypasses the Mapping
     * cache.
     */
    public List<Data> getCountryCodesData() {

        Data data = new Data(context);
        data.requestCode = Codes.REQUEST_GET_COUNTRY_CODES;
        return TransportDriver.getList(data);

    }

    /**
     * Same replace-on-success rule for CountryCodes. After a true result,
     * hasSufficientCountryCodeMapping returns true unless the fetched list was empty.
     */
    public boolean cacheCountryCodesMaps() {

        // We have to request for Only Country Codes from the System
        Data data = new Data(context);
        data.requestCode = Codes.REQUEST_GET_COUNTRY_CODES;

        List<Mapping> receivedData = TransportDriver.getMapping(data);

        if (context != null && receivedData != null) {

            SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
            db.execSQL("DELETE FROM Mapping WHERE Section = 'CountryCodes'");

            for (Mapping mapping : receivedData) {

                insertMappingToDataBase(db, "CountryCodes", mapping.id, mapping.value_en, mapping.value_fa);

            }

            DatabaseManager.getInstance(context).closeDatabase();

            return true;

        } else return false;

    }

    /**
     * Values are bound as arguments rather than spliced into the SQL, so quotes in the text are
     * stored as they are. ID is left out so SQLite assigns it. A failed insert is reported through
     * Events.error and skipped.
     */
    void insertMappingToDataBase(SQLiteDatabase db, String section, long valueID, String value_en, String value_fa) {
        try {
            db.execSQL(
                    "INSERT INTO Mapping (Section, ValueID, Value_EN, Value_FA) VALUES (?, ?, ?, ?)",
                    new Object[]{section, valueID, value_en, value_fa}
            );
        } catch (Exception e) {
            Events.error(e);
        }
    }

}
