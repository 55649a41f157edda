/*
 * Part of the backend stand-in (see BackendStandIn): the requests of articles, the daily quiz and the gift house.
 */
package com.priviza.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.priviza.core.Codes;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Serves articles, quizzes and gifts from the "articles", "articleCategories", "quizzes" and
 * "gifts" lists of server.data, through static handlers that register binds to their codes. find
 * matches entries by integer id. Article titles are sorted newest first, by publishDate read as an
 * ISO date at UTC midnight and then by id, before the startWith and limitBy slice is taken; a
 * limitBy of zero or less runs to the end. answerQuiz and chooseGift change the user's points and
 * bonusPoints in place. A random gift is a clone priced at randomGiftValue, so its stock is taken
 * from the stored entry that find returns.
 */
final class HealthyLifeRequests {

    static final int RESPONSE_LOW_ACCOUNT_POINTS = -1;

    private HealthyLifeRequests() {
    }

    static void register(BackendStandIn server) {
        server.handlers.put(Codes.REQUEST_GET_ALL_ARTICLE_TITLES_WITHIN_RANGE, request -> articleTitles(server, request));
        server.handlers.put(Codes.REQUEST_GET_ARTICLE, request -> article(server, request));
        server.handlers.put(Codes.REQUEST_GET_ARTICLE_CATEGORY_BANNER, request -> categoryBanner(server, request));
        server.handlers.put(Codes.REQUEST_GET_TODAY_QUIZZES, request -> todayQuizzes(server));
        server.sessionHandlers.put(Codes.REQUEST_ANSWER_QUIZ, request -> answerQuiz(server, request));
        server.handlers.put(Codes.REQUEST_GET_GIFTS_LIST, request -> gifts(server, request));
        server.sessionHandlers.put(Codes.REQUEST_CHOOSE_GIFT, request -> chooseGift(server, request, find(server.data.getJSONArray("gifts"), request.getJSONObject("gift"))));
        server.sessionHandlers.put(Codes.REQUEST_CHOOSE_RANDOM_GIFT, request -> chooseGift(server, request, randomGift(server)));
    }

    /** 350302: the titles of a range of articles, newest first, of one category when articleCategories names one. */
    private static Object articleTitles(BackendStandIn server, JSONObject request) {
        JSONArray categories = request.getJSONArray("articleCategories");
        long category = categories == null || categories.isEmpty() ? 0 : categories.getLongValue(0);
        List<JSONObject> articles = new ArrayList<>();
        for (Object item : server.data.getJSONArray("articles")) {
            JSONObject article = (JSONObject) item;
            if (category == 0 || article.getJSONArray("categories").contains((int) category))
                articles.add(article);
        }
        articles.sort(Comparator.comparingLong(HealthyLifeRequests::publishDate).thenComparingInt(article -> article.getIntValue("id")).reversed());
        int from = Math.min(request.getIntValue("startWith"), articles.size());
        int limit = request.getIntValue("limitBy");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject article : articles.subList(from, limit > 0 ? Math.min(from + limit, articles.size()) : articles.size())) {
            JSONObject row = new JSONObject();
            row.put("articleID", article.getIntValue("id"));
            row.put("articleTitle", article.getString("title"));
            row.put("articlePublishDate", publishDate(article));
            row.put("articleCategories", article.getJSONArray("categories"));
            list.add(row);
        }
        JSONObject reply = BackendStandIn.code(BackendStandIn.RESPONSE_OK);
        reply.put("articlesList", list);
        return reply;
    }

    /** 350000: an article's text (sub 1) or its cover (sub 2). */
    private static Object article(BackendStandIn server, JSONObject request) {
        JSONObject article = find(server.data.getJSONArray("articles"), request.getJSONObject("article"));
        if (article == null)
            return BackendStandIn.code(BackendStandIn.RESPONSE_NOK);
        JSONObject part = new JSONObject();
        part.put("id", article.getIntValue("id"));
        if (request.getIntValue("subRequestCode") == 2) {
            part.put("cover", article.getString("cover"));
        } else {
            part.put("title", article.getString("title"));
            part.put("content", article.getString("content"));
            part.put("writer", article.getString("writer"));
            part.put("publishDate", publishDate(article));
        }
        JSONObject reply = BackendStandIn.code(BackendStandIn.RESPONSE_OK);
        reply.put("article", part);
        return reply;
    }

    /** 350002: the banner of the category in article.category. */
    private static Object categoryBanner(BackendStandIn server, JSONObject request) {
        JSONObject query = request.getJSONObject("article");
        for (Object item : server.data.getJSONArray("articleCategories")) {
            JSONObject category = (JSONObject) item;
            if (query != null && category.getIntValue("id") == query.getIntValue("category")) {
                JSONObject banner = new JSONObject();
                banner.put("category", category.getIntValue("id"));
                banner.put("blob", category.getString("banner"));
                JSONObject reply = BackendStandIn.code(BackendStandIn.RESPONSE_OK);
                reply.put("article", banner);
                return reply;
            }
        }
        return BackendStandIn.code(BackendStandIn.RESPONSE_NOK);
    }

    /** 900000: today's quizzes, each with the index of its right answer. */
    private static Object todayQuizzes(BackendStandIn server) {
        JSONObject reply = BackendStandIn.code(BackendStandIn.RESPONSE_OK);
        reply.put("quizzesList", server.data.getJSONArray("quizzes"));
        return reply;
    }

    /**
     * 50500/900001: scores the chosen answer (quiz.answer; absent means the first, -1 none) as the
     * app shows it: right gives 5 and the streak bonus, which then grows by 2; wrong gives 1 and
     * ends the streak.
     */
    private static Object answerQuiz(BackendStandIn server, JSONObject request) {
        JSONObject answer = request.getJSONObject("quiz");
        JSONObject quiz = find(server.data.getJSONArray("quizzes"), answer);
        if (quiz == null)
            return BackendStandIn.code(BackendStandIn.RESPONSE_NOK);
        JSONObject account = server.user(request.getLongValue("userID"));
        int bonus = account.getIntValue("bonusPoints");
        if (quiz.getIntValue("answer") == answer.getIntValue("answer")) {
            account.put("points", account.getIntValue("points") + 5 + bonus);
            account.put("bonusPoints", bonus + 2);
        } else {
            account.put("points", account.getIntValue("points") + 1);
            account.put("bonusPoints", 0);
        }
        return BackendStandIn.code(BackendStandIn.RESPONSE_OK);
    }

    /** 900002: the gifts in stock (sub 1) or one gift's image (sub 3). */
    private static Object gifts(BackendStandIn server, JSONObject request) {
        JSONObject reply = BackendStandIn.code(BackendStandIn.RESPONSE_OK);
        if (request.getIntValue("subRequestCode") == 3) {
            JSONObject gift = find(server.data.getJSONArray("gifts"), request.getJSONObject("gift"));
            if (gift == null)
                return BackendStandIn.code(BackendStandIn.RESPONSE_NOK);
            JSONObject file = new JSONObject();
            file.put("name", gift.getIntValue("id") + ".png");
            file.put("blob", gift.getString("cover"));
            reply.put("file", file);
            return reply;
        }
        List<JSONObject> list = new ArrayList<>();
        for (Object item : server.data.getJSONArray("gifts")) {
            JSONObject gift = (JSONObject) item;
            if (gift.getIntValue("quantity") > 0) {
                JSONObject row = new JSONObject();
                for (String key : new String[]{"id", "name", "value", "quantity"})
                    row.put(key, gift.get(key));
                list.add(row);
            }
        }
        reply.put("giftsList", list);
        return reply;
    }

    /** A random gift in stock for the prize box, at the box's price (randomGiftValue); null when none is left. */
    private static JSONObject randomGift(BackendStandIn server) {
        List<JSONObject> inStock = new ArrayList<>();
        for (Object item : server.data.getJSONArray("gifts"))
            if (((JSONObject) item).getIntValue("quantity") > 0)
                inStock.add((JSONObject) item);
        if (inStock.isEmpty())
            return null;
        JSONObject prize = (JSONObject) inStock.get(new Random().nextInt(inStock.size())).clone();
        prize.put("value", server.data.getIntValue("randomGiftValue"));
        return prize;
    }

    /** 50500/900003 and 900004: takes the gift's value from the user's points (-1 when they fall short) and one from its stock. */
    private static Object chooseGift(BackendStandIn server, JSONObject request, JSONObject gift) {
        if (gift == null || gift.getIntValue("quantity") <= 0)
            return BackendStandIn.code(BackendStandIn.RESPONSE_NOK);
        JSONObject account = server.user(request.getLongValue("userID"));
        int points = account.getIntValue("points");
        if (points < gift.getIntValue("value"))
            return BackendStandIn.code(RESPONSE_LOW_ACCOUNT_POINTS);
        account.put("points", points - gift.getIntValue("value"));
        JSONObject stock = find(server.data.getJSONArray("gifts"), gift);
        stock.put("quantity", stock.getIntValue("quantity") - 1);
        JSONObject chosen = new JSONObject();
        chosen.put("id", gift.getIntValue("id"));
        chosen.put("name", gift.getString("name"));
        chosen.put("value", gift.getIntValue("value"));
        JSONObject reply = BackendStandIn.code(BackendStandIn.RESPONSE_OK);
        reply.put("gift", chosen);
        return reply;
    }

    /** The entry of a list whose id is the query's id, or null. */
    private static JSONObject find(JSONArray list, JSONObject query) {
        if (query != null)
            for (Object item : list)
                if (((JSONObject) item).getIntValue("id") == query.getIntValue("id"))
                    return (JSONObject) item;
        return null;
    }

    private static long publishDate(JSONObject article) {
        return LocalDate.parse(article.getString("publishDate")).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }
}
