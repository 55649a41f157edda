/*
 * Part of the backend stand-in (see BackendStandIn): the requests of doctors, purchases, consultation sessions and payments.
 * State: the data file's "doctors" (a doctor with a "userID" is that user's account), "products", and the keys added here:
 * "consultingSessions" (each with its messages and files) and "payments" (the gateway's payments, never paid by itself).
 */
package com.priviza.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.priviza.Config;
import com.priviza.core.Codes;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import static com.priviza.standin.BackendStandIn.RESPONSE_NOK;
import static com.priviza.standin.BackendStandIn.RESPONSE_OK;
import static com.priviza.standin.BackendStandIn.code;

/**
 * Keeps consultation sessions, payments and balance changes in the shared server.data JSON, and
 * changes the stored objects in place so that later requests see them. register binds each request
 * code to a handler. Codes tied to one session go through inSession, which passes the session to
 * the handler only when the user is its patient or the user linked to its doctor, and otherwise
 * replies NOK. purchase creates each session with an id of the list size plus one and posts the
 * started system message, so mySessions always finds a last message. System messages carry userID
 * 0, and forViewer puts the reader's id on copies of them only.
 */
final class ConsultingRequests {

    static final int RESPONSE_LOW_ACCOUNT_BALANCE = -700500;
    /** Values of the lookup list consultingSystemMessages that the server posts into a session. */
    static final int MESSAGE_STARTED = 1, MESSAGE_CLOSED = 2, MESSAGE_REOPENED = 3;

    private final BackendStandIn server;

    private ConsultingRequests(BackendStandIn server) {
        this.server = server;
    }

    static void register(BackendStandIn server) {
        ConsultingRequests requests = new ConsultingRequests(server);
        server.handlers.put(Codes.REQUEST_GET_DOCTORS_LIST_RANDOM, requests::doctorsList);
        server.handlers.put(Codes.REQUEST_GET_DOCTOR_PROFILE, requests::doctorProfile);
        server.handlers.put(Codes.REQUEST_GET_PRODUCT_DETAILS, requests::productDetails);
        server.handlers.put(700005, requests::paymentLink);
        server.sessionHandlers.put(700004, requests::purchase);
        server.sessionHandlers.put(700006, requests::storePurchase);
        server.sessionHandlers.put(Codes.REQUEST_GET_MY_BEAUTY_CONSULTING_SESSIONS, requests::mySessions);
        server.sessionHandlers.put(Codes.REQUEST_GET_BEAUTY_CONSULTING_SESSION, request -> requests.inSession(request, requests::session));
        server.sessionHandlers.put(Codes.REQUEST_POST_TO_BEAUTY_CONSULTING_SESSION, request -> requests.inSession(request, requests::post));
        server.sessionHandlers.put(Codes.REQUEST_CLOSE_BEAUTY_CONSULTING_SESSION, request -> requests.inSession(request, (session, r) -> requests.setClosed(session, true)));
        server.sessionHandlers.put(Codes.REQUEST_REOPEN_BEAUTY_CONSULTING_SESSION, request -> requests.inSession(request, (session, r) -> requests.setClosed(session, false)));
        server.sessionHandlers.put(Codes.REQUEST_GET_BEAUTY_CONSULTING_FILE, requests::file);
        server.sessionHandlers.put(Codes.REQUEST_GET_PHR, requests::patientRecord);
    }

    /** 400008: every doctor's card, in a new random order each time. */
    private Object doctorsList(JSONObject request) {
        List<JSONObject> doctors = new ArrayList<>();
        for (Object item : server.data.getJSONArray("doctors")) {
            JSONObject doctor = (JSONObject) item, card = new JSONObject();
            for (String key : new String[]{"id", "statusColor", "title", "firstName", "lastName", "speciality"})
                card.put(key, doctor.get(key));
            card.put("product", product(doctor.getIntValue("productID")));
            doctors.add(card);
        }
        Collections.shuffle(doctors);
        JSONObject reply = code(RESPONSE_OK);
        reply.put("doctorsList", doctors);
        return reply;
    }

    /** 100101: sub 1 the profile with its workplaces and product, sub 2 the picture, sub 3 the MD5 of those bytes. */
    private Object doctorProfile(JSONObject request) {
        JSONObject doctor = doctor(request.getJSONObject("doctor") == null ? 0 : request.getJSONObject("doctor").getLongValue("id"));
        if (doctor == null)
            return code(RESPONSE_NOK);
        byte[] picture = Base64.getDecoder().decode(doctor.getString("picture"));
        JSONObject reply = code(RESPONSE_OK), profile = new JSONObject();
        profile.put("id", doctor.getLongValue("id"));
        switch (request.getIntValue("subRequestCode")) {
            case 1:
                profile.putAll(doctor);
                profile.remove("picture");
                profile.put("product", product(doctor.getIntValue("productID")));
                List<JSONObject> workplaces = new ArrayList<>();
                for (Object id : doctor.getJSONArray("workplaces"))
                    for (Object center : server.data.getJSONArray("medicalCenters"))
                        if (((JSONObject) center).getIntValue("id") == (Integer) id) {
                            JSONObject workplace = (JSONObject) ((JSONObject) center).clone();
                            workplace.remove("cover");
                            workplaces.add(workplace);
                        }
                profile.put("workplaces", workplaces);
                break;
            case 2:
                profile.put("profilePicture", picture);
                break;
            case 3:
                JSONObject file = new JSONObject();
                file.put("md5", md5(picture));
                reply.put("file", file);
                return reply;
            default:
                return code(RESPONSE_NOK);
        }
        reply.put("doctor", profile);
        return reply;
    }

    /** 700003: a product's price and currency. */
    private Object productDetails(JSONObject request) {
        JSONObject product = request.getJSONObject("product") == null ? null : product(request.getJSONObject("product").getIntValue("id"));
        if (product == null)
            return code(RESPONSE_NOK);
        JSONObject reply = code(RESPONSE_OK);
        reply.put("product", product);
        return reply;
    }

    /** 50500/700004: buys a consultation with a doctor from the balance and opens its session. */
    private Object purchase(JSONObject request) {
        JSONObject user = server.user(request.getLongValue("userID"));
        JSONObject product = product(request.getIntValue("productID"));
        JSONObject doctor = doctor(request.getLongValue("doctorID"));
        if (product == null || doctor == null || doctor.getIntValue("productID") != product.getIntValue("id"))
            return code(RESPONSE_NOK);
        if (user.getIntValue("balance") < product.getIntValue("price"))
            return code(RESPONSE_LOW_ACCOUNT_BALANCE);
        user.put("balance", user.getIntValue("balance") - product.getIntValue("price"));
        JSONArray sessions = list("consultingSessions");
        JSONObject session = new JSONObject();
        session.put("sessionID", sessions.size() + 1L);
        session.put("patientID", user.getLongValue("userID"));
        session.put("doctorID", doctor.getLongValue("id"));
        session.put("closed", false);
        session.put("messages", new JSONArray());
        session.put("files", new JSONObject());
        sessions.add(session);
        addMessage(session, 0, 0, 0, 1, "" + MESSAGE_STARTED);
        JSONObject reply = code(RESPONSE_OK);
        reply.put("sessionID", session.getLongValue("sessionID"));
        return reply;
    }

    /** 50500/400001: my sessions, newest message first, each with the other side's name and its last message. */
    private Object mySessions(JSONObject request) {
        long userID = request.getLongValue("userID");
        List<JSONObject> list = new ArrayList<>();
        for (Object item : list("consultingSessions")) {
            JSONObject session = (JSONObject) item;
            if (!takesPart(session, userID))
                continue;
            JSONObject entry = header(session, userID);
            JSONArray messages = session.getJSONArray("messages");
            entry.put("messageData", forViewer(messages.getJSONObject(messages.size() - 1), userID));
            list.add(entry);
        }
        list.sort((a, b) -> Long.compare(b.getJSONObject("messageData").getLongValue("messageDate"), a.getJSONObject("messageData").getLongValue("messageDate")));
        JSONObject reply = code(RESPONSE_OK);
        reply.put("sessionsList", list);
        return reply;
    }

    /** 400002: the session with all its messages. */
    private Object session(JSONObject session, JSONObject request) {
        long userID = request.getLongValue("userID");
        JSONObject reply = header(session, userID);
        reply.put("responseCode", RESPONSE_OK);
        reply.put("sessionClosed", session.getBooleanValue("closed"));
        reply.put("patientID", session.getLongValue("patientID"));
        List<JSONObject> messages = new ArrayList<>();
        for (Object message : session.getJSONArray("messages"))
            messages.add(forViewer((JSONObject) message, userID));
        reply.put("messageList", messages);
        return reply;
    }

    /** 400005: a text (fileType 1) or a file sent as its bytes (blob), kept under a name that the message carries. */
    private Object post(JSONObject session, JSONObject request) {
        JSONObject message = request.getJSONObject("messageData");
        if (session.getBooleanValue("closed") || message == null)
            return code(RESPONSE_NOK);
        String text = message.getString("message");
        if (message.getIntValue("fileType") != 1) {
            if (message.getString("blob") == null)
                return code(RESPONSE_NOK);
            text = session.getLongValue("sessionID") + "-" + (session.getJSONArray("messages").size() + 1);
            session.getJSONObject("files").put(text, message.getString("blob"));
        } else if (text == null || text.trim().isEmpty())
            return code(RESPONSE_NOK);
        long userID = request.getLongValue("userID");
        int accountType = server.user(userID).getIntValue("accountType");
        addMessage(session, userID, accountType, accountType, message.getIntValue("fileType"), text);
        return code(RESPONSE_OK);
    }

    /** 400006 and 400007: closes or reopens the session, with a system message. */
    private Object setClosed(JSONObject session, boolean closed) {
        if (session.getBooleanValue("closed") == closed)
            return code(RESPONSE_NOK);
        session.put("closed", closed);
        addMessage(session, 0, 0, 0, 1, "" + (closed ? MESSAGE_CLOSED : MESSAGE_REOPENED));
        return code(RESPONSE_OK);
    }

    /** 50500/400004: a file of one of my sessions, by the name its message carries. */
    private Object file(JSONObject request) {
        String name = request.getJSONObject("file") == null ? null : request.getJSONObject("file").getString("name");
        for (Object item : list("consultingSessions")) {
            JSONObject session = (JSONObject) item;
            if (takesPart(session, request.getLongValue("userID")) && session.getJSONObject("files").containsKey(name)) {
                JSONObject reply = code(RESPONSE_OK), file = new JSONObject();
                file.put("name", name);
                file.put("blob", session.getJSONObject("files").getString(name));
                reply.put("file", file);
                return reply;
            }
        }
        return code(RESPONSE_NOK);
    }

    /** 50500/1000000: a patient's record, for the patient and for a doctor who has a session with her. */
    private Object patientRecord(JSONObject request) {
        long viewer = request.getLongValue("userID");
        long patientID = request.getJSONObject("phr") == null ? 0 : request.getJSONObject("phr").getLongValue("userID");
        JSONObject patient = server.user(patientID);
        boolean allowed = patientID == viewer;
        for (Object item : list("consultingSessions"))
            allowed |= ((JSONObject) item).getLongValue("patientID") == patientID && takesPart((JSONObject) item, viewer);
        if (patient == null || !allowed)
            return code(RESPONSE_NOK);
        Map<String, String> profile = new LinkedHashMap<>();
        profile.put("Name", patient.getString("firstName") + " " + patient.getString("lastName"));
        profile.put("Phone number", "0" + patient.getString("phoneNumber"));
        JSONObject profileData = patient.getJSONObject("profile");
        if (profileData != null)
            for (String key : profileData.keySet())
                profile.put(key, profileData.getString(key));
        JSONObject reply = code(RESPONSE_OK), phr = new JSONObject();
        phr.put("userID", patientID);
        phr.put("simplifiedProfile", profile);
        reply.put("phr", phr);
        return reply;
    }

    /**
     * 700005: a payment of purchase.value for the user at the payment gateway, and its link. The gateway is
     * billing: here nobody pays, so a payment stays unpaid and the balance unchanged unless a test marks it.
     */
    private Object paymentLink(JSONObject request) {
        JSONObject purchase = request.getJSONObject("purchase");
        if (server.user(request.getLongValue("userID")) == null || purchase == null || purchase.getIntValue("value") <= 0)
            return code(RESPONSE_NOK);
        JSONArray payments = list("payments");
        JSONObject payment = new JSONObject();
        payment.put("id", payments.size() + 1L);
        payment.put("userID", request.getLongValue("userID"));
        payment.put("amount", purchase.getIntValue("value"));
        payment.put("paid", false);
        payments.add(payment);
        JSONObject reply = code(RESPONSE_OK);
        reply.put("responseMessage", Config.transportUrl().replace("transport.php", "gateway.php") + "?payment=" + payment.getLongValue("id"));
        return reply;
    }

    /**
     * 50500/700006: an in-app purchase to add to the balance (sku increase_balance_AMOUNT_tomans). The store
     * would confirm its token; its stand-in confirms only the tokens a test put in "storePurchases", once each.
     */
    private Object storePurchase(JSONObject request) {
        JSONObject transaction = request.getJSONObject("iabTransaction");
        if (transaction == null || !list("storePurchases").remove(transaction.getString("token"))) {
            JSONObject reply = code(RESPONSE_NOK);
            reply.put("responseMessage", "The store did not confirm this purchase.");
            return reply;
        }
        JSONObject user = server.user(request.getLongValue("userID"));
        user.put("balance", user.getIntValue("balance") + Integer.parseInt(transaction.getString("sku").split("_")[2]));
        return code(RESPONSE_OK);
    }

    /** The requested session (sessionID) when the user takes part in it, else -100. */
    private Object inSession(JSONObject request, BiFunction<JSONObject, JSONObject, Object> handler) {
        for (Object item : list("consultingSessions"))
            if (((JSONObject) item).getLongValue("sessionID") == request.getLongValue("sessionID") && takesPart((JSONObject) item, request.getLongValue("userID")))
                return handler.apply((JSONObject) item, request);
        return code(RESPONSE_NOK);
    }

    private boolean takesPart(JSONObject session, long userID) {
        return session.getLongValue("patientID") == userID || doctor(session.getLongValue("doctorID")).getLongValue("userID") == userID;
    }

    /** sessionID, doctorID, the status colour and the name of the other side. */
    private JSONObject header(JSONObject session, long userID) {
        JSONObject header = new JSONObject();
        JSONObject doctor = doctor(session.getLongValue("doctorID"));
        JSONObject other = session.getLongValue("patientID") == userID ? doctor : server.user(session.getLongValue("patientID"));
        header.put("sessionID", session.getLongValue("sessionID"));
        header.put("doctorID", doctor.getLongValue("id"));
        header.put("firstName", other.getString("firstName"));
        header.put("lastName", other.getString("lastName"));
        header.put("sessionStatusColor", session.getBooleanValue("closed") ? "#9E9E9E" : "#4CAF50");
        return header;
    }

    /** System messages (category 0) are addressed to whoever reads them. */
    private static JSONObject forViewer(JSONObject message, long userID) {
        JSONObject copy = (JSONObject) message.clone();
        if (copy.getIntValue("messageCategory") == 0)
            copy.put("userID", userID);
        return copy;
    }

    private static void addMessage(JSONObject session, long userID, int accountType, int category, int fileType, String text) {
        JSONArray messages = session.getJSONArray("messages");
        JSONObject message = new JSONObject();
        message.put("messageID", messages.size() + 1L);
        message.put("userID", userID);
        message.put("accountType", accountType);
        message.put("messageCategory", category);
        message.put("fileType", fileType);
        message.put("message", text);
        message.put("messageDate", System.currentTimeMillis());
        messages.add(message);
    }

    private JSONObject doctor(long id) {
        for (Object item : server.data.getJSONArray("doctors"))
            if (((JSONObject) item).getLongValue("id") == id)
                return (JSONObject) item;
        return null;
    }

    private JSONObject product(int id) {
        for (Object item : server.data.getJSONArray("products"))
            if (((JSONObject) item).getIntValue("id") == id)
                return (JSONObject) item;
        return null;
    }

    private JSONArray list(String key) {
        return (JSONArray) server.data.computeIfAbsent(key, k -> new JSONArray());
    }

    private static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
