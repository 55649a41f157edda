/*
 * Keeps an Articles table in step with the server and reads it back as Data rows. The cache
 * methods send a request through TransportDriver and write the reply into the table. The get
 * methods only run SELECTs. Title rows are created by the range request. Text and cover are then
 * written only into rows that already exist, so an article's range must be cached before its
 * content or cover can be. Each database use opens the shared DatabaseManager and closes it in a
 * finally block, so every open is paired with a close.
 */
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
 * range request (350302); text and cover are fetched per article (350000, sub 1 and 2). The cache
 * methods block on the network and must run off the UI thread; the get methods only read the
 * database.
 * <p>
 * PublishDate and CachedDate are milliseconds, Cover is Base64 text, ReadStatus is Codes.STATE_READ
 * or STATE_NOT_READ, and Categories is the id list wrapped in commas (",3,7,"), so one category
 * is matched with LIKE "%,3,%". Returned rows hold only the flat article fields, never
 * data.article, so they can travel in an Intent as Serializable.
 */
public class ArticleCacheManager {

    /**
     * Column order is fixed: readRow reads indices 0 to 3 and getCachedArticle reads the extra
     * columns at 4 and 5, so reordering this list breaks both.
     */
    private static final String COLUMNS = "ID, Title, PublishDate, Categories";
    /**
     * How many rows cacheLatestArticles asks the server for.
     */
    private static final int LATEST_ARTICLES_COUNT = 15;

    private final Context context;

    public ArticleCacheManager(Context context) {
        this.context = context;
    }

    /**
     * Cached rows [startWith, startWith + limitBy) of the query, newest first, of the query's first
     * category when it names one.
     */
    public List<Data> getCachedArticlesWithinRange(Data query) {
        // Only the first category is used; a null or empty list gives 0, which queryList reads as
        // no category filter.
        long category = query.articleCategories == null || query.articleCategories.isEmpty() ? 0 : query.articleCategories.get(0);
        return queryList(category, false, query.startWith, query.limitBy);
    }

    /**
     * Up to limit newest rows of one category (0: all categories).
     */
    public List<Data> getCachedArticles(int categoryId, int limit) {
        return queryList(categoryId, false, 0, limit);
    }

    public List<Data> getLatestUnreadArticles(int limit) {
        return queryList(0, true, 0, limit);
    }

    /**
     * One article with its text and cover; a row with only articleID set when it is not cached.
     */
    public Data getCachedArticle(int articleId) {
        // Unlike queryList, this also selects Contents and Cover, which sit at cursor indices 4
        // and 5 after the four shared columns.
        SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT " + COLUMNS + ", Contents, Cover FROM Articles WHERE ID = ?",
                    new String[]{String.valueOf(articleId)});
            if (cursor.moveToNext()) {
                Data data = readRow(cursor);
                data.articleContents = cursor.getString(4);
                // A missing, empty or invalid Cover gives a null articleCover rather than an
                // exception.
                data.articleCover = Base64.decodeDefaultNull(cursor.getString(5));
                cursor.close();
                return data;
            }
            cursor.close();
        } finally {
            DatabaseManager.getInstance(context).closeDatabase();
        }
        // The row for an uncached article has a zero date and an empty category list instead of
        // nulls, so callers can format and iterate it without checks.
        Data data = new Data();
        data.articleID = articleId;
        data.articlePublishDate = new Date(0);
        data.articleCategories = new ArrayList<>();
        return data;
    }

    private List<Data> queryList(long category, boolean unreadOnly, int offset, int limit) {
        List<String> arguments = new ArrayList<>();
        String where = "";
        // Ids are stored wrapped in commas, so the pattern "%,3,%" matches ",3,7," but not ",13,".
        if (category > 0) {
            where = " WHERE Categories LIKE ?";
            arguments.add("%," + category + ",%");
        }
        if (unreadOnly) {
            where += (where.isEmpty() ? " WHERE" : " AND") + " ReadStatus = ?";
            arguments.add(String.valueOf(Codes.STATE_NOT_READ));
        }
        // In SQLite a negative LIMIT means no limit, so a limit of 0 or less returns every row
        // from the offset on. LIMIT and OFFSET are bound last, so their order must match the two
        // trailing placeholders.
        arguments.add(String.valueOf(limit > 0 ? limit : -1));
        arguments.add(String.valueOf(offset));

        List<Data> result = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT " + COLUMNS + " FROM Articles" + where
                    + " ORDER BY PublishDate DESC, ID DESC LIMIT ? OFFSET ?", arguments.toArray(new String[0]));
            while (cursor.moveToNext())
                result.add(readRow(cursor));
            cursor.close();
        } finally {
            DatabaseManager.getInstance(context).closeDatabase();
        }
        return result;
    }

    /**
     * Builds a row from the first four columns only; text and cover are left unset.
     */
    private static Data readRow(Cursor cursor) {
        Data data = new Data();
        data.articleID = cursor.getInt(0);
        data.articleTitle = cursor.getString(1);
        data.articlePublishDate = new Date(cursor.getLong(2));
        data.articleCategories = new ArrayList<>();
        // The "" + prefix turns a null Categories value into the text "null", which is skipped
        // like any other non-digit part. For ",3,7," split gives "", "3" and "7", and the leading
        // empty part is skipped too.
        for (String part : ("" + cursor.getString(3)).split(","))
            if (part.matches("\\d+"))
                data.articleCategories.add(Long.parseLong(part));
        return data;
    }

    public void setAllArticlesRead() {
        ContentValues values = new ContentValues();
        values.put("ReadStatus", Codes.STATE_READ);
        SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
        try {
            // A null where clause updates every row in the table.
            db.update("Articles", values, null, null);
        } finally {
            DatabaseManager.getInstance(context).closeDatabase();
        }
    }

    /**
     * Fetches and stores the titles of the query's range. New rows are unread unless markAsRead;
     * existing rows keep their text, cover and read state, except that markAsRead marks them
     * read. True when the server answered with a list.
     */
    public boolean cacheArticlesWithinRange(Data query, boolean markAsRead) {
        Data request = new Data(context);
        request.requestCode = Codes.REQUEST_GET_ALL_ARTICLE_TITLES_WITHIN_RANGE;
        request.startWith = query.startWith;
        request.limitBy = query.limitBy;
        request.articleCategories = query.articleCategories;
        Data reply = TransportDriver.getData(request);
        // An empty list still counts as an answer and returns true; only a missing reply or list
        // returns false.
        if (reply == null || reply.articlesList == null)
            return false;

        SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
        try {
            for (Data item : reply.articlesList) {
                ContentValues values = new ContentValues();
                values.put("Title", item.articleTitle);
                // A missing publish date is stored as 0.
                values.put("PublishDate", item.articlePublishDate == null ? 0 : item.articlePublishDate.getTime());
                // An article with no categories is stored as a lone ",", which no category pattern
                // matches.
                StringBuilder categories = new StringBuilder(",");
                if (item.articleCategories != null)
                    for (Long category : item.articleCategories)
                        categories.append(category).append(',');
                values.put("Categories", categories.toString());
                if (markAsRead)
                    values.put("ReadStatus", Codes.STATE_READ);
                // This update-then-insert writes only Title, PublishDate, Categories and, when
                // markAsRead is set, ReadStatus. Contents, Cover and CachedDate of an existing row
                // are left as they were.
                if (db.update("Articles", values, "ID = ?", new String[]{String.valueOf(item.articleID)}) == 0) {
                    values.put("ID", item.articleID);
                    // New rows always get a read state and the time they were first cached.
                    values.put("ReadStatus", markAsRead ? Codes.STATE_READ : Codes.STATE_NOT_READ);
                    values.put("CachedDate", System.currentTimeMillis());
                    db.insert("Articles", null, values);
                }
            }
        } finally {
            DatabaseManager.getInstance(context).closeDatabase();
        }
        return true;
    }

    /**
     * The newest articles of every category, stored unread: the ones the new-articles
     * notification announces.
     */
    public boolean cacheLatestArticles() {
        Data query = new Data();
        // Only limitBy is set; the start and categories keep whatever a fresh Data holds.
        query.limitBy = LATEST_ARTICLES_COUNT;
        return cacheArticlesWithinRange(query, false);
    }

    /**
     * Stores the article's title and text (350000 sub 1) in its cached row.
     */
    public boolean cacheArticleContent(int articleId) {
        Article article = fetchArticle(articleId, 1);
        if (article == null || article.title == null)
            return false;
        ContentValues values = new ContentValues();
        values.put("Title", article.title);
        values.put("Contents", article.content);
        // Returns false when the article has no cached row yet, because updateRow never inserts.
        return updateRow(articleId, values);
    }

    /**
     * Stores the article's cover (350000 sub 2) in its cached row.
     */
    public boolean cacheArticleCover(int articleId) {
        Article article = fetchArticle(articleId, 2);
        if (article == null || article.cover == null)
            return false;
        ContentValues values = new ContentValues();
        // The cover is stored as single-line Base64 text; getCachedArticle decodes it with
        // Base64.decodeDefaultNull.
        values.put("Cover", android.util.Base64.encodeToString(article.cover, android.util.Base64.NO_WRAP));
        return updateRow(articleId, values);
    }

    private Article fetchArticle(int articleId, int subRequestCode) {
        Data request = new Data(context);
        request.requestCode = Codes.REQUEST_GET_ARTICLE;
        request.subRequestCode = subRequestCode;
        request.article = new Article();
        request.article.id = articleId;
        Data reply = TransportDriver.getData(request);
        // Null when the transport gives no reply or the reply carries no article.
        return reply == null ? null : reply.article;
    }

    private boolean updateRow(int articleId, ContentValues values) {
        SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
        try {
            // True only when a row with this id existed and was updated.
            return db.update("Articles", values, "ID = ?", new String[]{String.valueOf(articleId)}) > 0;
        } finally {
            DatabaseManager.getInstance(context).closeDatabase();
        }
    }
}
