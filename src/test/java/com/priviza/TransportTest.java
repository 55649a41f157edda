package com.priviza;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.utilities.TransportDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The app's transport against the backend stand-in: answers come from the stand-in's data file,
 * and with the stand-in down the app gets null.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    private static JSONObject dataFile() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/backend-data.json")), "UTF-8"));
    }

    @Test
    public void getDataAndGetListAreAnsweredFromTheDataFile() throws Exception {
        AppTestSupport.startBackend();
        JSONObject file = dataFile();

        Data update = new Data(RuntimeEnvironment.getApplication());
        update.requestCode = 1;
        Data reply = TransportDriver.getData(update);
        assertEquals(file.getJSONObject("newestVersion").getIntValue("appVersion"), reply.appVersion);
        assertEquals(file.getJSONObject("newestVersion").getString("recentChanges"), reply.recentChanges);

        Data categories = new Data(RuntimeEnvironment.getApplication());
        categories.requestCode = 500000;
        List<Data> list = TransportDriver.getList(categories);
        JSONArray expected = file.getJSONArray("articleCategories");
        assertEquals(expected.size(), list.size());
        assertEquals(expected.getJSONObject(0).getString("value_en"), list.get(0).value_EN);
    }

    @Test
    public void aSessionRequestWithAnUnknownCredentialIsRefused() throws Exception {
        AppTestSupport.startBackend();
        Data request = new Data(RuntimeEnvironment.getApplication());
        request.requestCode = 50500;
        request.subRequestCode = 700002;
        request.userID = 5;
        request.credential = "not-a-session";
        assertEquals(-100200, TransportDriver.getData(request).responseCode);
    }

    @Test
    public void withTheStandInDownRequestsGiveNull() throws Exception {
        AppTestSupport.startBackend();
        AppTestSupport.stopBackend();
        try {
            Data request = new Data(RuntimeEnvironment.getApplication());
            request.requestCode = 1;
            assertNull(TransportDriver.getData(request));
            request.requestCode = 500000;
            assertNull(TransportDriver.getList(request));
        } finally {
            AppTestSupport.startBackend();
        }
    }
}
