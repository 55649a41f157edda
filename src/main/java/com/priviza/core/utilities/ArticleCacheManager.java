package com.priviza.core.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priviza.core.Codes;
import com.priviza.core.dataClasses.Article;
import com.priviza.core.dataClasses.Data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Local copy of the articles in the Articles table. Titles, dates and categories come from the
 * range request; text and cover are fetched per article. The cache* methods block on the network
 * and must run off the UI thread; the get* methods only read the database.
 * <p>
 * Storage: PublishDate and CachedDate are milliseconds since the epoch, Cover is Base64 text,
 * ReadStatus is 1 for read and 0 for unread, and Categories is the id list wrapped in commas, e.g.
 * ",3,7,", so one category is matched with LIKE "%,3,%".
 * <p>
 * Returned rows are new Data objects holding only the flat article fields (never data.article),
 * so they can be put into an Intent as Serializable. articlePublishDate (new Date(0) when unknown)
 * and articleCategories are never null.
 */
public class ArticleCacheManager {

    private static final String TABLE = "Articles";
    private static final String ORDER = "PublishDate DESC, ID DESC";
    private static final String LIST_COLUMNS = "ID, Title, PublishDate, Categories";

    /**
     * Number of newest articles cacheLatestArticles asks for.
     */
    private static final int LATEST_ARTICLES_COUNT = 15;

    private final Context context;

    public ArticleCacheManager(Context context) {

        this.context = context;

    }

    private DatabaseManager databaseManager() {

        // The manager keeps the first context it is given, so an activity is not handed to it.
        Context applicationContext = context.getApplicationContext();
        return DatabaseManager.getInstance(applicationContext != null ? applicationContext : context);

    }

    /* ****************************************** Reads ****************************************** */

    /**
     * Cached rows [startWith, startWith + limitBy) of query, newest first. When
     * query.articleCategories holds a category, only rows of its first category are returned. A
     * limitBy of 0 or less means no limit. The list is a new ArrayList, empty when nothing
     * matches.
     */
    public List<Data> getCachedArticlesWithinRange(Data query) {

        long category = 0;
        boolean filtered = false;
        if (query.articleCategories != null && !query.articleCategories.isEmpty() && query.articleCategories.get(0) != null) {
            category = query.articleCategories.get(0);
            filtered = true;
        }
        return queryList(filtered, category, false, Math.max(0, query.startWith), query.limitBy);

    }

    /**
     * Up to limit newest cached rows of one category. A category id of 0 or less means all
     * categories.
     */
    public List<Data> getCachedArticles(int categoryId, int limit) {

        return queryList(categoryId > 0, categoryId, false, 0, limit);

    }

    /**
     * Up to limit newest rows that are not yet read (ReadStatus 0).
     */
    public List<Data> getLatestUnreadArticles(int limit) {

        return queryList(false, 0, true, 0, limit);

    }

    /**
     * One cached article with its text (articleContents) and cover (articleCover, null when not
     * cached). Never null: a missing article gives a row with only articleID set, so
     * articleTitle is null.
     */
    public Data getCachedArticle(int articleId) {

        Data data = null;

        SQLiteDatabase db = databaseManager().openDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT " + LIST_COLUMNS + ", Contents, Cover FROM " + TABLE + " WHERE ID = ?",
                    new String[]{String.valueOf(articleId)});
            try {
                if (cursor.moveToNext()) {
                    data = readRow(cursor);
                    data.articleContents = cursor.isNull(4) ? null : cursor.getString(4);
                    data.articleCover = cursor.isNull(5) ? null : Base64.decodeDefaultNull(cursor.getString(5));
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            databaseManager().closeDatabase();
        }

        if (data == null) {
            data = new Data();
            data.articleID = articleId;
            data.articlePublishDate = new Date(0);
            data.articleCategories = new ArrayList<>();
        }
        return data;
    }

    /**
     * Reads list rows, newest first. The LIMIT is -1 (none) when limit is 0 or less.
     */
    private List<Data> queryList(boolean filterByCategory, long category, boolean unreadOnly, int offset, int limit) {

        List<Data> result = new ArrayList<>();

        StringBuilder sql = new StringBuilder("SELECT " + LIST_COLUMNS + " FROM " + TABLE);
        List<String> arguments = new ArrayList<>();
        if (filterByCategory) {
            sql.append(" WHERE Categories LIKE ?");
            arguments.add("%," + category + ",%");
        }
        if (unreadOnly) {
            sql.append(filterByCategory ? " AND" : " WHERE").append(" ReadStatus = ?");
            arguments.add(String.valueOf(Codes.STATE_NOT_READ));
        }
        sql.append(" ORDER BY " + ORDER + " LIMIT ? OFFSET ?");
        arguments.add(String.valueOf(limit > 0 ? limit : -1));
        arguments.add(String.valueOf(offset));

        SQLiteDatabase db = databaseManager().openDatabase();
        try {
            Cursor cursor = db.rawQuery(sql.toString(), arguments.toArray(new String[0]));
            try {
                while (cursor.moveToNext()) {
                    result.add(readRow(cursor));
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            databaseManager().closeDatabase();
        }

        return result;
    }

    /**
     * Builds a row from the first four columns (ID, Title, PublishDate, Categories).
     */
    private static Data readRow(Cursor cursor) {

        Data data = new Data();
        data.articleID = cursor.getInt(0);
        data.articleTitle = cursor.isNull(1) ? null : cursor.getString(1);
        data.articlePublishDate = new Date(cursor.isNull(2) ? 0 : cursor.getLong(2));
        data.articleCategories = parseCategories(cursor.isNull(3) ? null : cursor.getString(3));
        return data;
    }

    /* ***************************************** Writes ****************************************** */

    /**
     * Marks every cached article read.
     */
    public void setAllArticlesRead() {

        ContentValues values = new ContentValues();
        values.put("ReadStatus", Codes.STATE_READ);

        SQLiteDatabase db = databaseManager().openDatabase();
        try {
            db.update(TABLE, values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            databaseManager().closeDatabase();
        }
    }

    /**
     * Fetches the titles, dates and categories of the range described by query (startWith,
     * limitBy, articleCategories; null categories = all) and stores them. New rows get ReadStatus
     * 1 when markAsRead is true, else 0. Existing rows keep their text, cover and ReadStatus,
     * except that markAsRead marks them read too. True when the server replied with a list, even
     * an empty one.
     */
    public boolean cacheArticlesWithinRange(Data query, boolean markAsRead) {

        List<Long> categories = query.articleCategories == null ? null : new ArrayList<>(query.articleCategories);
        return fetchAndStoreTitles(query.startWith, query.limitBy, categories, markAsRead);

    }

    /**
     * Fetches the newest articles of all categories as unread rows, the ones the new-article
     * notification announces.
     */
    public boolean cacheLatestArticles() {

        return fetchAndStoreTitles(0, LATEST_ARTICLES_COUNT, null, false);

    }

    private boolean fetchAndStoreTitles(int startWith, int limitBy, List<Long> categories, boolean markAsRead) {

        Data request = new Data(context);
        request.requestCode = Codes.REQUEST_GET_ALL_ARTICLE_TITLES_WITHIN_RANGE;
        request.startWith = startWith;
        request.limitBy = limitBy;
        request.articleCategories = categories;

        Data reply = TransportDriver.getData(request);
        if (reply == null || reply.articlesList == null)
            return false;

        long now = System.currentTimeMillis();

        SQLiteDatabase db = databaseManager().openDatabase();
        try {
            db.beginTransaction();
            try {
                for (Data item : reply.articlesList) {
                    if (item == null)
                        continue;

                    ContentValues values = new ContentValues();
                    if (item.articleTitle != null)
                        values.put("Title", item.articleTitle);
                    if (item.articlePublishDate != null)
                        values.put("PublishDate", item.articlePublishDate.getTime());
                    if (item.articleCategories != null)
                        values.put("Categories", formatCategories(item.articleCategories));
                    if (markAsRead)
                        values.put("ReadStatus", Codes.STATE_READ);

                    int updated = values.size() == 0 ? countRows(db, item.articleID)
                            : db.update(TABLE, values, "ID = ?", new String[]{String.valueOf(item.articleID)});

                    if (updated == 0) {
                        values.put("ID", item.articleID);
                        values.put("ReadStatus", markAsRead ? Codes.STATE_READ : Codes.STATE_NOT_READ);
                        values.put("CachedDate", now);
                        db.insert(TABLE, null, values);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            databaseManager().closeDatabase();
        }

        return true;
    }

    /**
     * Fetches the article's text (request 350000, sub-request 1) and stores its title, text, and
     * date and categories when the reply has them. An article not yet cached is added as read, so
     * it is not announced as new. True when a title came back and was stored.
     */
    public boolean cacheArticleContent(int articleId) {

        Data request = new Data(context);
        request.requestCode = Codes.REQUEST_GET_ARTICLE;
        request.subRequestCode = 1;
        request.article = new Article();
        request.article.id = articleId;

        Data reply = TransportDriver.getData(request);
        if (reply == null || reply.article == null || reply.article.title == null)
            return false;
        Article article = reply.article;

        ContentValues values = new ContentValues();
        values.put("Title", article.title);
        if (article.content != null)
            values.put("Contents", article.content);
        if (article.publishDate != null)
            values.put("PublishDate", article.publishDate.getTime());
        List<Long> categories = new ArrayList<>();
        if (article.categories != null) {
            for (Integer category : article.categories) {
                if (category != null)
                    categories.add((long) category);
            }
        }
        if (categories.isEmpty() && article.category > 0)
            categories.add((long) article.category);
        if (!categories.isEmpty())
            values.put("Categories", formatCategories(categories));

        SQLiteDatabase db = databaseManager().openDatabase();
        try {
            int updated = db.update(TABLE, values, "ID = ?", new String[]{String.valueOf(articleId)});
            if (updated == 0) {
                values.put("ID", articleId);
                values.put("ReadStatus", Codes.STATE_READ);
                values.put("CachedDate", System.currentTimeMillis());
                if (db.insert(TABLE, null, values) == -1)
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            databaseManager().closeDatabase();
        }

        return true;
    }

    /**
     * Fetches the article's cover (request 350000, sub-request 2) and stores it in the cached row.
     * True when a non-empty cover came back and the article's row exists to hold it.
     */
    public boolean cacheArticleCover(int articleId) {

        Data request = new Data(context);
        request.requestCode = Codes.REQUEST_GET_ARTICLE;
        request.subRequestCode = 2;
        request.article = new Article();
        request.article.id = articleId;

        Data reply = TransportDriver.getData(request);
        if (reply == null || reply.article == null || reply.article.cover == null || reply.article.cover.length == 0)
            return false;

        ContentValues values = new ContentValues();
        values.put("Cover", android.util.Base64.encodeToString(reply.article.cover, android.util.Base64.NO_WRAP));

        SQLiteDatabase db = databaseManager().openDatabase();
        try {
            return db.update(TABLE, values, "ID = ?", new String[]{String.valueOf(articleId)}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            databaseManager().closeDatabase();
        }
    }

    /* ***************************************** Helpers ***************************************** */

    private static int countRows(SQLiteDatabase db, int articleId) {

        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE ID = ?", new String[]{String.valueOf(articleId)});
        try {
            return cursor.moveToNext() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * [3, 7] gives ",3,7,", and an empty list gives ",".
     */
    private static String formatCategories(List<Long> categories) {

        StringBuilder text = new StringBuilder(",");
        for (Long category : categories) {
            if (category != null)
                text.append(category).append(',');
        }
        return text.toString();
    }

    /**
     * Reverse of formatCategories. Null or unreadable parts are skipped, so the list is never
     * null.
     */
    private static List<Long> parseCategories(String text) {

        List<Long> categories = new ArrayList<>();
        if (text == null)
            return categories;
        for (String part : text.split(",")) {
            part = part.trim();
            if (part.isEmpty())
                continue;
            try {
                categories.add(Long.parseLong(part));
            } catch (NumberFormatException ignored) {
            }
        }
        return categories;
    }

}
