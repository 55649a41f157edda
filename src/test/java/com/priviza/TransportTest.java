/*
 * Calls TransportDriver.getData and getList directly, with no activity, against the backend
 * AppTestSupport starts. Answers are compared with stubs/backend-data.json, the file that backend
 * answers from. The tests also cover a refused session credential and null results with the
 * backend stopped. A new process with no server list is reproduced by clearing TransportDriver's
 * static serverLinks through reflection. Because serverLinks is static and shared between tests,
 * the last test clears it again in finally.
 */
package com.priviza;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.priviza.core.Codes;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.utilities.TransportDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's transport against the backend stand-in: answers come from the stand-in's data file,
 * and with the stand-in down the app gets null. A new process has no server list yet, so its first
 * request goes over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    private static JSONObject dataFile() throws Exception {
        // The path is relative to the directory the tests run in, and the file is decoded as
        // UTF-8, so expected values come from the same file as the answers.
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/backend-data.json")), "UTF-8"));
    }

    @Test
    public void getDataAndGetListAreAnsweredFromTheDataFile() throws Exception {
        AppTestSupport.startBackend();
        JSONObject file = dataFile();

        Data update = new Data(RuntimeEnvironment.getApplication());
        update.requestCode = Codes.REQUEST_GET_UPDATES_INFO;
        // getData gives back one Data with fields filled from the answer; appVersion and
        // recentChanges must equal the file's newestVersion.
        Data reply = TransportDriver.getData(update);
        assertEquals(file.getJSONObject("newestVersion").getIntValue("appVersion"), reply.appVersion);
        assertEquals(file.getJSONObject("newestVersion").getString("recentChanges"), reply.recentChanges);

        Data categories = new Data(RuntimeEnvironment.getApplication());
        categories.requestCode = Codes.REQUEST_GET_ARTICLE_CATEGORIES;
        List<Data> list = TransportDriver.getList(categories);
        JSONArray expected = file.getJSONArray("articleCategories");
        // Only the count and the first entry are compared; the file's value_en is read into
        // value_EN.
        assertEquals(expected.size(), list.size());
        assertEquals(expected.getJSONObject(0).getString("value_en"), list.get(0).value_EN);
    }

    @Test
    public void aSessionRequestWithAnUnknownCredentialIsRefused() throws Exception {
        AppTestSupport.startBackend();
        Data request = new Data(RuntimeEnvironment.getApplication());
        request.requestCode = Codes.REQUEST_AUTHENTICATE_SESSION;
        request.subRequestCode = Codes.REQUEST_GET_ACCOUNT_BALANCE;
        // A user id with an unknown credential is answered with RESPONSE_CREDENTIAL_EXPIRED
        // instead of the balance.
        request.userID = 5;
        request.credential = "not-a-session";
        assertEquals(Codes.RESPONSE_CREDENTIAL_EXPIRED, TransportDriver.getData(request).responseCode);
    }

    @Test
    public void withTheStandInDownRequestsGiveNull() throws Exception {
        AppTestSupport.startBackend();
        // Started before stopping so there is a running backend to stop; finally starts it again
        // for later tests in the same JVM.
        AppTestSupport.stopBackend();
        try {
            Data request = new Data(RuntimeEnvironment.getApplication());
            request.requestCode = Codes.REQUEST_GET_UPDATES_INFO;
            // With nothing answering, both calls return null rather than an empty result.
            assertNull(TransportDriver.getData(request));
            request.requestCode = Codes.REQUEST_GET_ARTICLE_CATEGORIES;
            assertNull(TransportDriver.getList(request));
        } finally {
            AppTestSupport.startBackend();
        }
    }

    /** As a new process of the app starts: no server list fetched yet. */
    private static void forgetTheServerList() throws Exception {
        // serverLinks is a private static field, so set(null, null) clears it for the whole class.
        Field links = TransportDriver.class.getDeclaredField("serverLinks");
        links.setAccessible(true);
        links.set(null, null);
    }

    @Test
    public void theFirstRequestGoesOverHttpWithTheUsersTextIntact() throws Exception {
        AppTestSupport.startBackend();
        forgetTheServerList();
        Data contact = new Data(RuntimeEnvironment.getApplication());
        contact.requestCode = Codes.REQUEST_CONTACT_US;
        // The text holds +, & and %, which form encoding changes. nanoTime makes it unique, so the
        // check below can only match this message.
        contact.idea = "Kicks +1 & 100% more " + System.nanoTime();
        assertEquals(Codes.RESPONSE_OK, TransportDriver.getData(contact).responseCode);
        // The backend's kept contactMessages must hold the text unchanged.
        assertTrue(AppTestSupport.standInList("contactMessages").stream().anyMatch(kept -> contact.idea.equals(kept.get("idea"))));
    }

    @Test
    public void anEmptyServerListLeavesTheRequestsToHttp() throws Exception {
        AppTestSupport.startBackend();
        Map<Integer, Function<Object, Object>> handlers = (Map<Integer, Function<Object, Object>>) AppTestSupport.standInField("handlers");
        // put returns the handler it replaces, so finally can restore it.
        Function<Object, Object> servers = handlers.put(Codes.REQUEST_GET_AVAILABLE_SERVERS, request -> new ArrayList<>());
        try {
            forgetTheServerList();
            Data update = new Data(RuntimeEnvironment.getApplication());
            update.requestCode = Codes.REQUEST_GET_UPDATES_INFO;
            // The first request goes over HTTP and starts fetching the server list; its own answer
            // is not checked.
            TransportDriver.getData(update);
            // serverLinks becomes non-null once the empty list from the handler has been taken in.
            AppTestSupport.waitUntil(() -> TransportDriver.getServerLinks() != null, 5000);
            // With an empty server list, a later request still gets RESPONSE_OK.
            assertEquals(Codes.RESPONSE_OK, TransportDriver.getData(update).responseCode);
        } finally {
            handlers.put(Codes.REQUEST_GET_AVAILABLE_SERVERS, servers);
            // Cleared again so no later test starts with the empty list.
            forgetTheServerList();
        }
    }
}
