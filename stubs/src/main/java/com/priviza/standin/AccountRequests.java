/*
 * Part of the backend stand-in (see BackendStandIn): the requests of login and the account.
 */
package com.priviza.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.priviza.core.Codes;

import java.util.Objects;
import java.util.Random;
import java.util.UUID;

final class AccountRequests {

    private static final int RESPONSE_INCOMPLETE_BASIC_PROFILE = -10500;
    private static final int RESPONSE_CODE_USED_BEFORE = -100001;

    private final BackendStandIn server;
    private final Random random = new Random();

    private AccountRequests(BackendStandIn server) {
        this.server = server;
    }

    static void register(BackendStandIn server) {
        AccountRequests requests = new AccountRequests(server);
        server.handlers.put(Codes.REQUEST_SEND_VERIFICATION_CODE, requests::sendVerificationCode);
        server.handlers.put(Codes.REQUEST_AUTHENTICATE_USER, requests::authenticateUser);
        server.sessionHandlers.put(Codes.REQUEST_UPDATE_BASIC_PROFILE, requests::updateBasicProfile);

        // The account, its single sign-on, gift codes and the contact form.
        server.handlers.put(Codes.REQUEST_CONTACT_US, requests::contactUs);
        server.sessionHandlers.put(Codes.REQUEST_GET_SSO_CREDENTIAL, requests::singleSignOnCredential);
        server.sessionHandlers.put(Codes.REQUEST_GET_ACCOUNT_BALANCE, requests::accountBalance);
        server.sessionHandlers.put(Codes.REQUEST_REDEEM_CODE, requests::redeemGiftCode);
    }

    /** 1000: the phone number's account (a new one for a new number) gets a code by "SMS", printed here. */
    private Object sendVerificationCode(JSONObject request) {
        long phoneNumber = request.getLongValue("phoneNumber");
        if (phoneNumber <= 0)
            return BackendStandIn.code(BackendStandIn.RESPONSE_NOK);
        JSONObject user = server.userByPhone(phoneNumber);
        if (user == null) {
            JSONArray users = server.data.getJSONArray("users");
            long userID = 0;
            for (Object item : users)
                userID = Math.max(userID, ((JSONObject) item).getLongValue("userID"));
            user = new JSONObject();
            user.put("userID", userID + 1);
            user.put("phoneNumber", phoneNumber);
            user.put("accountType", Codes.ACCOUNT_TYPE_PATIENT);
            user.put("balance", 0);
            user.put("currency", 1);
            user.put("points", 0);
            user.put("bonusPoints", 0);
            users.add(user);
        }
        JSONObject sent = new JSONObject();
        sent.put("code", 10000 + random.nextInt(90000));
        sent.put("uuid", request.getString("uuid"));
        server.verificationCodes.put(user.getLongValue("userID"), sent);
        System.out.println("Backend stand-in: SMS to " + phoneNumber + ": your code is " + sent.getIntValue("code"));
        JSONObject reply = BackendStandIn.code(BackendStandIn.RESPONSE_OK);
        reply.put("userID", user.getLongValue("userID"));
        return reply;
    }

    /** 1001: the code sent to this user and installation opens a session; a user with no name yet completes the profile. */
    private Object authenticateUser(JSONObject request) {
        long userID = request.getLongValue("userID");
        JSONObject sent = server.verificationCodes.get(userID);
        if (sent == null || sent.getIntValue("code") != request.getIntValue("token")
                || !Objects.equals(sent.getString("uuid"), request.getString("uuid")))
            return BackendStandIn.code(BackendStandIn.RESPONSE_NOK);
        server.verificationCodes.remove(userID);
        String credential = UUID.randomUUID().toString();
        server.sessions.put(credential, userID);
        JSONObject user = server.user(userID);
        boolean named = user.getString("firstName") != null;
        JSONObject reply = BackendStandIn.code(named ? BackendStandIn.RESPONSE_OK : RESPONSE_INCOMPLETE_BASIC_PROFILE);
        reply.put("userID", userID);
        reply.put("credential", credential);
        if (named)
            copyProfile(user, reply);
        return reply;
    }

    /** 50500/50501: stores the first and last name and echoes the profile. */
    private Object updateBasicProfile(JSONObject request) {
        String firstName = request.getString("firstName");
        String lastName = request.getString("lastName");
        if (firstName == null || firstName.trim().isEmpty() || lastName == null || lastName.trim().isEmpty())
            return BackendStandIn.code(BackendStandIn.RESPONSE_NOK);
        JSONObject user = server.user(request.getLongValue("userID"));
        user.put("firstName", firstName);
        user.put("lastName", lastName);
        JSONObject reply = BackendStandIn.code(BackendStandIn.RESPONSE_OK);
        reply.put("userID", user.getLongValue("userID"));
        copyProfile(user, reply);
        return reply;
    }

    private static void copyProfile(JSONObject user, JSONObject reply) {
        reply.put("accountType", user.getIntValue("accountType"));
        reply.put("firstName", user.getString("firstName"));
        reply.put("lastName", user.getString("lastName"));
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
