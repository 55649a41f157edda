/*
 * Stand-in for the app's backend server, which cannot be had. It speaks the app's transport
 * (TransportDriver): form-field JSON over HTTP at transport.php, and length-prefixed AES-encrypted
 * JSON over TCP port 4070. Its state lives in memory, seeded from stubs/backend-data.json, and each
 * request is answered from the request and that state. Settings come from com.priviza.Config, so the
 * app and this server share the transport URL and the protocol key.
 *
 * Run alone: mvn -q compile exec:java -Dexec.mainClass=com.priviza.standin.BackendStandIn
 */
package com.priviza.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.priviza.Config;
import com.priviza.core.Codes;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BackendStandIn implements Closeable {

    public static final int SOCKET_PORT = 4070;
    static final int RESPONSE_OK = 100;
    static final int RESPONSE_NOK = -100;
    static final int RESPONSE_CREDENTIAL_EXPIRED = -100200;

    /** The seed content, then whatever the requests change. */
    final JSONObject data;
    final List<JSONObject> crashReports = new ArrayList<>();
    /** userID -> the code last sent by SMS to that user's phone, with the installation (uuid) that asked. */
    final Map<Long, JSONObject> verificationCodes = new HashMap<>();
    /** credential -> userID of each logged-in session; a user may hold several (single sign-on). */
    final Map<String, Long> sessions = new HashMap<>();
    /** requestCode -> handler, and subRequestCode -> handler of the 50500 requests; each area's file adds its own. */
    final Map<Integer, Function<JSONObject, Object>> handlers = new HashMap<>();
    final Map<Integer, Function<JSONObject, Object>> sessionHandlers = new HashMap<>();
    private final String host;
    private HttpServer httpServer;
    private ServerSocket serverSocket;
    private Thread acceptor;
    private VoiceLobby voiceLobby;

    BackendStandIn(JSONObject data, String host) {
        this.data = data;
        this.host = host;
        handlers.put(Codes.REQUEST_GET_AVAILABLE_SERVERS, request -> Arrays.asList(host, Config.voiceServer()));
        handlers.put(Codes.REQUEST_GET_UPDATES_INFO, this::updatesInfo);
        handlers.put(Codes.REQUEST_CRASH_REPORT, this::crashReport);
        handlers.put(Codes.REQUEST_AUTHENTICATE_SESSION, this::authenticatedRequest);
        handlers.put(Codes.REQUEST_GET_ARTICLE_CATEGORIES, request -> lookupList("articleCategories"));
        handlers.put(Codes.REQUEST_GET_COUNTRY_CODES, request -> lookupList("countryCodes"));
        handlers.put(Codes.REQUEST_GET_BEAUTY_CONSULTING_SYSTEM_MESSAGES, request -> lookupList("consultingSystemMessages"));
        handlers.put(Codes.REQUEST_GET_TALKING_ROOM_CATEGORIES, request -> lookupList("talkingRoomCategories"));
        AccountRequests.register(this);
        HealthyLifeRequests.register(this);
        ConsultingRequests.register(this);
        TalksAndMapRequests.register(this);
        SyncRequests.register(this);
    }

    /** The account with this phone number, or null. */
    JSONObject userByPhone(long phoneNumber) {
        for (Object item : data.getJSONArray("users"))
            if (((JSONObject) item).getLongValue("phoneNumber") == phoneNumber)
                return (JSONObject) item;
        return null;
    }

    /** The code last sent to a phone number: what its owner reads in the SMS. */
    public synchronized int sentCode(long phoneNumber) {
        return verificationCodes.get(userByPhone(phoneNumber).getLongValue("userID")).getIntValue("code");
    }

    /** The account of a user in the data file's "users", or null. */
    JSONObject user(long userID) {
        for (Object item : data.getJSONArray("users"))
            if (((JSONObject) item).getLongValue("userID") == userID)
                return (JSONObject) item;
        return null;
    }

    public static void main(String[] args) throws Exception {
        BackendStandIn server = start();
        System.out.println("Backend stand-in: " + Config.transportUrl() + " and tcp://" + server.host + ":" + SOCKET_PORT);
        Thread.currentThread().join();
    }

    /**
     * Reads the data file and starts listening on the address of Config.transportUrl().
     */
    public static BackendStandIn start() throws IOException {
        String file = System.getProperty("priviza.standin.data", "stubs/backend-data.json");
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        BackendStandIn server = new BackendStandIn(data, new URL(Config.transportUrl()).getHost());
        server.listen();
        return server;
    }

    void listen() throws IOException {
        URL url = new URL(Config.transportUrl());
        InetAddress address = InetAddress.getByName(url.getHost());
        serverSocket = new ServerSocket(SOCKET_PORT, 50, address);
        httpServer = HttpServer.create(new InetSocketAddress(address, url.getPort()), 0);
        httpServer.createContext(url.getPath(), exchange -> {
            String body = readAll(exchange.getRequestBody());
            byte[] reply = answer(body.startsWith("json=") ? URLDecoder.decode(body.substring(5), "UTF-8") : body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        httpServer.setExecutor(Executors.newCachedThreadPool(daemon()));
        httpServer.start();
        acceptor = daemon().newThread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    daemon().newThread(() -> serveSocket(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start();
        voiceLobby = new VoiceLobby(InetAddress.getByName(Config.voiceServer()));
    }

    @Override
    public void close() throws IOException {
        httpServer.stop(0);
        serverSocket.close();
        voiceLobby.close();
        try {
            // The port is free again only once the accepting thread has left accept().
            acceptor.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** One request per connection: a 10-digit length, then the encrypted JSON; the reply is framed the same way. */
    private void serveSocket(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] prefix = new byte[10];
            in.readFully(prefix);
            byte[] request = new byte[Integer.parseInt(new String(prefix, StandardCharsets.US_ASCII))];
            in.readFully(request);
            String json = new String(crypt(Cipher.DECRYPT_MODE, request), StandardCharsets.UTF_8);
            byte[] reply = crypt(Cipher.ENCRYPT_MODE, answer(json).getBytes(StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            out.write(String.format(Locale.ROOT, "%010d", reply.length).getBytes(StandardCharsets.US_ASCII));
            out.write(reply);
            out.flush();
        } catch (Exception e) {
            System.out.println("Backend stand-in: dropped a connection: " + e);
        }
    }

    static byte[] crypt(int mode, byte[] bytes) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Config.encryptionKey().getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher.doFinal(bytes);
    }

    /** Answers one request's JSON with the JSON of a Data (or of a list, for the list requests). */
    synchronized String answer(String json) {
        JSONObject request = JSON.parseObject(json);
        Function<JSONObject, Object> handler = handlers.get(request.getIntValue("requestCode"));
        Object reply = handler != null ? handler.apply(request) : code(RESPONSE_NOK);
        return JSON.toJSONString(reply);
    }

    /** Requests 50500 carry userID and credential; a session that does not match answers -100200. */
    private Object authenticatedRequest(JSONObject request) {
        Long owner = sessions.get(request.getString("credential"));
        if (owner == null || owner != request.getLongValue("userID"))
            return code(RESPONSE_CREDENTIAL_EXPIRED);
        Function<JSONObject, Object> handler = sessionHandlers.get(request.getIntValue("subRequestCode"));
        return handler != null ? handler.apply(request) : code(RESPONSE_NOK);
    }

    /** 1: the newest version and its changes. */
    private Object updatesInfo(JSONObject request) {
        JSONObject version = data.getJSONObject("newestVersion");
        JSONObject reply = code(RESPONSE_OK);
        reply.put("appVersion", version.getIntValue("appVersion"));
        reply.put("recentChanges", version.getString("recentChanges"));
        return reply;
    }

    /** 3: keeps the report with the sender's app and version. */
    private Object crashReport(JSONObject request) {
        JSONObject report = request.getJSONObject("crashReport");
        if (report == null)
            return code(RESPONSE_NOK);
        report.put("appName", request.getString("appName"));
        report.put("appVersion", request.getIntValue("appVersion"));
        synchronized (crashReports) {
            crashReports.add(report);
        }
        System.out.println("Backend stand-in: crash report from " + report.getString("appName") + " " + report.getIntValue("appVersion"));
        return code(RESPONSE_OK);
    }

    /** The lookup lists (mappings): id with its English and Persian value. */
    private Object lookupList(String section) {
        List<JSONObject> list = new ArrayList<>();
        for (Object item : data.getJSONArray(section)) {
            JSONObject entry = (JSONObject) item;
            JSONObject mapping = new JSONObject();
            mapping.put("id", entry.getLongValue("id"));
            mapping.put("value_en", entry.getString("value_en"));
            mapping.put("value_fa", entry.getString("value_fa"));
            list.add(mapping);
        }
        return list;
    }

    static JSONObject code(int responseCode) {
        JSONObject reply = new JSONObject();
        reply.put("responseCode", responseCode);
        return reply;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        };
    }
}
