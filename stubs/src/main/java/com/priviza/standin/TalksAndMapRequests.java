/*
 * Part of the backend stand-in (see BackendStandIn): the requests of the talking rooms and the map of medical centres.
 * A room of the data file's "talkingRooms" holds its asker, category, creation time (epoch ms), question,
 * details and replies; names and account types come from "users".
 */
package com.priviza.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.priviza.core.Codes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

final class TalksAndMapRequests {

    private static final int DOCTOR = 2;

    private TalksAndMapRequests() {
    }

    static void register(BackendStandIn server) {
        server.handlers.put(Codes.REQUEST_GET_NEW_BEAUTY_TALKS, request -> rooms(server, request, room -> true, newestFirst()));
        server.handlers.put(Codes.REQUEST_GET_TRENDING_BEAUTY_TALKS, request -> rooms(server, request, room -> true,
                Comparator.<JSONObject>comparingInt(room -> room.getJSONArray("replies").size()).reversed().thenComparing(newestFirst())));
        server.sessionHandlers.put(Codes.REQUEST_GET_MY_BEAUTY_TALKS, request -> rooms(server, request, room -> takesPart(room, request.getLongValue("userID")), newestFirst()));
        server.sessionHandlers.put(Codes.REQUEST_GET_UNANSWERED_BEAUTY_TALKS, request -> rooms(server, request, room -> !answeredByDoctor(server, room), newestFirst()));
        server.sessionHandlers.put(Codes.REQUEST_CREATE_NEW_BEAUTY_TALK_SESSION, request -> newRoom(server, request));
        server.handlers.put(Codes.REQUEST_GET_BEAUTY_FORUM_SESSION, request -> roomMessages(server, request.getLongValue("sessionID")));
        server.sessionHandlers.put(Codes.REQUEST_POST_TO_BEAUTY_TALK_SESSION, request -> reply(server, request));
        server.handlers.put(Codes.REQUEST_GET_MEDICAL_CENTERS_LIST, request -> medicalCenters(server));
        server.handlers.put(Codes.REQUEST_GET_MEDICAL_CENTER_PROFILE, request -> medicalCenterProfile(server, request));
    }

    private static Comparator<JSONObject> newestFirst() {
        return Comparator.<JSONObject>comparingLong(room -> room.getLongValue("sessionCreationTime")).reversed();
    }

    /** A page (startWith, limitBy) of the rooms that match, of the chosen category (0 = all), with their total. */
    private static Object rooms(BackendStandIn server, JSONObject request, Predicate<JSONObject> match, Comparator<JSONObject> order) {
        int category = request.getIntValue("sessionCategory");
        List<JSONObject> found = new ArrayList<>();
        for (Object item : server.data.getJSONArray("talkingRooms")) {
            JSONObject room = (JSONObject) item;
            if ((category == 0 || room.getIntValue("sessionCategory") == category) && match.test(room))
                found.add(room);
        }
        found.sort(order);
        List<JSONObject> page = new ArrayList<>();
        int start = Math.max(0, request.getIntValue("startWith"));
        for (int i = start; i < found.size() && i < start + request.getIntValue("limitBy"); i++) {
            JSONObject session = new JSONObject();
            session.put("sessionID", found.get(i).getLongValue("sessionID"));
            session.put("sessionCategory", found.get(i).getIntValue("sessionCategory"));
            session.put("sessionCreationTime", found.get(i).getLongValue("sessionCreationTime"));
            session.put("message", found.get(i).getString("question"));
            page.add(session);
        }
        JSONObject reply = BackendStandIn.code(BackendStandIn.RESPONSE_OK);
        reply.put("sessionsList", page);
        reply.put("sessionsCount", found.size());
        return reply;
    }

    private static boolean takesPart(JSONObject room, long userID) {
        if (room.getLongValue("userID") == userID)
            return true;
        for (Object reply : room.getJSONArray("replies"))
            if (((JSONObject) reply).getLongValue("userID") == userID)
                return true;
        return false;
    }

    private static boolean answeredByDoctor(BackendStandIn server, JSONObject room) {
        for (Object reply : room.getJSONArray("replies")) {
            JSONObject author = server.user(((JSONObject) reply).getLongValue("userID"));
            if (author != null && author.getIntValue("accountType") == DOCTOR)
                return true;
        }
        return false;
    }

    private static JSONObject room(BackendStandIn server, long sessionID) {
        for (Object item : server.data.getJSONArray("talkingRooms"))
            if (((JSONObject) item).getLongValue("sessionID") == sessionID)
                return (JSONObject) item;
        return null;
    }

    /** 50500/300003: a known category (not 0, which stands for all), the question (messageCategory 1) and its details (2) make a new room. */
    private static Object newRoom(BackendStandIn server, JSONObject request) {
        int category = request.getIntValue("sessionCategory");
        boolean known = false;
        for (Object item : server.data.getJSONArray("talkingRoomCategories"))
            known |= category != 0 && ((JSONObject) item).getIntValue("id") == category;
        String question = null, details = null;
        JSONArray messages = request.getJSONArray("messageList");
        for (int i = 0; messages != null && i < messages.size(); i++) {
            if (messages.getJSONObject(i).getIntValue("messageCategory") == Codes.BEAUTY_TALKS_MESSAGE_CATEGORY_QUESTION)
                question = messages.getJSONObject(i).getString("message");
            if (messages.getJSONObject(i).getIntValue("messageCategory") == Codes.BEAUTY_TALKS_MESSAGE_CATEGORY_DESCRIPTION)
                details = messages.getJSONObject(i).getString("message");
        }
        if (!known || question == null || question.trim().isEmpty())
            return BackendStandIn.code(BackendStandIn.RESPONSE_NOK);
        long sessionID = 0;
        for (Object item : server.data.getJSONArray("talkingRooms"))
            sessionID = Math.max(sessionID, ((JSONObject) item).getLongValue("sessionID"));
        JSONObject room = new JSONObject(true);
        room.put("sessionID", sessionID + 1);
        room.put("userID", request.getLongValue("userID"));
        room.put("sessionCategory", category);
        room.put("sessionCreationTime", System.currentTimeMillis());
        room.put("question", question);
        room.put("details", details);
        room.put("replies", new JSONArray());
        server.data.getJSONArray("talkingRooms").add(room);
        return BackendStandIn.code(BackendStandIn.RESPONSE_OK);
    }

    /** 936781: the question (1) with its asker and category, the details (2), then each reply: 3 from a patient, 4 from a doctor. */
    private static Object roomMessages(BackendStandIn server, long sessionID) {
        List<JSONObject> messages = new ArrayList<>();
        JSONObject room = room(server, sessionID);
        if (room == null)
            return messages;
        JSONObject question = message(server, room.getLongValue("userID"), Codes.BEAUTY_TALKS_MESSAGE_CATEGORY_QUESTION, room.getString("question"));
        question.put("category", room.getIntValue("sessionCategory"));
        messages.add(question);
        messages.add(message(server, 0, Codes.BEAUTY_TALKS_MESSAGE_CATEGORY_DESCRIPTION, room.getString("details")));
        for (Object item : room.getJSONArray("replies")) {
            JSONObject reply = (JSONObject) item;
            JSONObject author = server.user(reply.getLongValue("userID"));
            boolean doctor = author != null && author.getIntValue("accountType") == DOCTOR;
            messages.add(message(server, reply.getLongValue("userID"), doctor ? Codes.BEAUTY_TALKS_MESSAGE_CATEGORY_DOCTOR : Codes.BEAUTY_TALKS_MESSAGE_CATEGORY_PATIENT, reply.getString("message")));
        }
        return messages;
    }

    private static JSONObject message(BackendStandIn server, long userID, int messageCategory, String text) {
        JSONObject message = new JSONObject();
        message.put("messageCategory", messageCategory);
        message.put("message", text);
        JSONObject author = server.user(userID);
        if (author != null) {
            message.put("firstName", author.getString("firstName"));
            message.put("lastName", author.getString("lastName"));
            message.put("accountType", author.getIntValue("accountType"));
        }
        return message;
    }

    /** 50500/300007: a reply with text to a room that exists. */
    private static Object reply(BackendStandIn server, JSONObject request) {
        JSONObject room = room(server, request.getLongValue("sessionID"));
        JSONObject messageData = request.getJSONObject("messageData");
        if (room == null || messageData == null || messageData.getString("message") == null || messageData.getString("message").trim().isEmpty())
            return BackendStandIn.code(BackendStandIn.RESPONSE_NOK);
        JSONObject reply = new JSONObject(true);
        reply.put("userID", request.getLongValue("userID"));
        reply.put("message", messageData.getString("message"));
        room.getJSONArray("replies").add(reply);
        return BackendStandIn.code(BackendStandIn.RESPONSE_OK);
    }

    /** 800000: every medical centre with its position and premium level (no profile text or cover). */
    private static Object medicalCenters(BackendStandIn server) {
        List<JSONObject> centers = new ArrayList<>();
        for (Object item : server.data.getJSONArray("medicalCenters")) {
            JSONObject center = (JSONObject) item;
            JSONObject marker = new JSONObject();
            for (String key : new String[]{"id", "name", "speciality", "category", "latitude", "longitude", "premiumLevel"})
                marker.put(key, center.get(key));
            centers.add(marker);
        }
        JSONObject reply = BackendStandIn.code(BackendStandIn.RESPONSE_OK);
        reply.put("medicalCentersList", centers);
        return reply;
    }

    /** 800001: sub 1 a centre's profile without its cover, sub 2 only its cover; an unknown centre answers no medicalCenter. */
    private static Object medicalCenterProfile(BackendStandIn server, JSONObject request) {
        JSONObject asked = request.getJSONObject("medicalCenter");
        int id = asked != null ? asked.getIntValue("id") : 0;
        for (Object item : server.data.getJSONArray("medicalCenters")) {
            JSONObject center = (JSONObject) item;
            if (center.getIntValue("id") != id)
                continue;
            JSONObject profile = new JSONObject();
            if (request.getIntValue("subRequestCode") == 2) {
                profile.put("id", id);
                profile.put("cover", center.getString("cover"));
            } else {
                profile.putAll(center);
                profile.remove("cover");
            }
            JSONObject reply = BackendStandIn.code(BackendStandIn.RESPONSE_OK);
            reply.put("medicalCenter", profile);
            return reply;
        }
        return BackendStandIn.code(BackendStandIn.RESPONSE_NOK);
    }
}
