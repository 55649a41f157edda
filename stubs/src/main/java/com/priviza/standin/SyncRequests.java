/*
 * Part of the backend stand-in (see BackendStandIn): the requests of the background profile sync.
 */
package com.priviza.standin;

import com.alibaba.fastjson.JSONObject;
import com.priviza.core.Codes;

final class SyncRequests {

    private SyncRequests() {
    }

    static void register(BackendStandIn server) {
        server.sessionHandlers.put(Codes.REQUEST_SYNCHRONIZE_PROFILE_DATA, request -> synchronizeProfile(server, request));
    }

    /** 50500/2: the profile answers the app uploads replace those stored with the account. */
    private static Object synchronizeProfile(BackendStandIn server, JSONObject request) {
        JSONObject user = server.user(request.getLongValue("userID"));
        JSONObject profile = request.getJSONObject("profileData");
        if (user == null || profile == null)
            return BackendStandIn.code(BackendStandIn.RESPONSE_NOK);
        user.put("profile", profile);
        return BackendStandIn.code(BackendStandIn.RESPONSE_OK);
    }
}
