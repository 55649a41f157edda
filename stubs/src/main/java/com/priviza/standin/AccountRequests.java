/*
 * Part of the backend stand-in (see BackendStandIn): the requests of login and the account.
 */
package com.priviza.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

final class AccountRequests {

    private static final int RESPONSE_CODE_USED_BEFORE = -100001;

    private final BackendStandIn server;

    private AccountRequests(BackendStandIn server) {
        this.server = server;
    }

    static void register(BackendStandIn server) {
        AccountRequests requests = new AccountRequests(server);

        // The account, its single sign-on, gift codes and the contact form.
        server.handlers.put(4, requests::contactUs);
        server.sessionHandlers.put(50502, requests::singleSignOnCredential);
        server.sessionHandlers.put(700002, requests::accountBalance);
        server.sessionHandlers.put(100001, requests::redeemGiftCode);
    }

    /** 4: keeps the message (Data.idea) with who sent it, in the data file's "contactMessages". */
    private Object contactUs(JSONObject request) {
        String idea = request.getString("idea");
        if (idea == null || idea.trim().isEmpty())
            return BackendStandIn.code(BackendStandIn.RESPONSE_NOK);
        JSONObject message = new JSONObject();
        message.put("userID", request.getLongValue("userID"));
        message.put("appName", request.getString("appName"));
        message.put("idea", idea);
        list(server.data, "contactMessages").add(message);
        return BackendStandIn.code(BackendStandIn.RESPONSE_OK);
    }

    /** 50500/50502: a new session of the same user for the app that asked (ssoAppName). */
    private Object singleSignOnCredential(JSONObject request) {
        long userID = request.getLongValue("userID");
        String credential = UUID.randomUUID().toString();
        server.sessions.put(credential, userID);
        System.out.println("Backend stand-in: single sign-on of user " + userID + " for " + request.getString("ssoAppName"));
        JSONObject reply = BackendStandIn.code(BackendStandIn.RESPONSE_OK);
        reply.put("ssoCredential", credential);
        reply.put("ssoAccountType", server.user(userID).getIntValue("accountType"));
        return reply;
    }

    /** 50500/700002: the balance, currency and points of the account. */
    private Object accountBalance(JSONObject request) {
        JSONObject user = server.user(request.getLongValue("userID"));
        JSONObject account = new JSONObject();
        for (String field : new String[]{"balance", "currency", "points", "bonusPoints"})
            account.put(field, user.getIntValue(field));
        JSONObject reply = BackendStandIn.code(BackendStandIn.RESPONSE_OK);
        reply.put("account", account);
        return reply;
    }

    /** 50500/100001: a known gift code adds its points once per user. */
    private Object redeemGiftCode(JSONObject request) {
        long userID = request.getLongValue("userID");
        for (Object item : server.data.getJSONArray("giftCodes")) {
            JSONObject giftCode = (JSONObject) item;
            if (!giftCode.getString("code").equals(request.getString("giftCode")))
                continue;
            JSONArray redeemedBy = list(giftCode, "redeemedBy");
            if (redeemedBy.contains(userID))
                return BackendStandIn.code(RESPONSE_CODE_USED_BEFORE);
            redeemedBy.add(userID);
            JSONObject user = server.user(userID);
            user.put("points", user.getIntValue("points") + giftCode.getIntValue("points"));
            return BackendStandIn.code(BackendStandIn.RESPONSE_OK);
        }
        return BackendStandIn.code(BackendStandIn.RESPONSE_NOK);
    }

    /** The array under this key, made empty on first use. */
    private static JSONArray list(JSONObject holder, String key) {
        if (holder.getJSONArray(key) == null)
            holder.put(key, new JSONArray());
        return holder.getJSONArray(key);
    }
}
