/*
 * Sends a request object to the server and maps the JSON reply to Data or Mapping objects, over
 * either a raw TCP socket or an HTTP POST. getData, getList and getMapping each make up to three
 * attempts. Each attempt picks a link and falls back to HTTP whenever the socket path returns
 * null. The socket path encrypts the JSON with Crypt and frames it with a ten-digit length header,
 * while the HTTP path posts the JSON URL-encoded as a single json form field. The timeout counters
 * and timestamps, the current link and the server list are static, are shared by every caller, and
 * steer findBestLink.
 */
package com.priviza.core.utilities;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.priviza.Config;
import com.priviza.core.Codes;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.Mapping;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Random;

public class TransportDriver {

    /**
     * Port used for every socket connection; the host is a random entry of serverLinks.
     */
    private static final int DEFAULT_SOCKET_PORT = 4070;
    /**
     * Width in bytes of the ASCII decimal length header sent before each encrypted socket payload.
     */
    private static final int SECURE_PREFIX_DATA_LENGTH = 10;
    private static final int LINK_SOCKET = 1;
    private static final int LINK_HTTP = 2;

    /**
     * Failure counters and the time of the latest failure in epoch milliseconds; findBestLink
     * compares them with a five-minute window and a limit of five.
     */
    private static int socketTimeouts = 0;
    private static int httpTimeouts = 0;
    private static long lastSocketTimeout = 0;
    private static long lastHttpTimeout = 0;
    /**
     * Link for the next attempt; it is rewritten by findBestLink, by the socket methods when no
     * server list is known, and by updateServerLinks when a list arrives.
     */
    private static int DEFAULT_LINK = LINK_SOCKET;
    /**
     * Hosts for socket connections; stays null until updateServerLinks fills it from its
     * background thread.
     */
    private static List<String> serverLinks = null;

    /* **************************************** GET DATA **************************************************************************************************/
    /*
    / Returns a Data object received from the server after sending another object to the server
    */
    public static Data getData(Object sendingData){
        Object receivedData = null;
        int c = 0;
        // The counter c allows up to three attempts, and the loop stops as soon as a reply has
        // been parsed; if all three fail, null is returned.
        do{
            DEFAULT_LINK = findBestLink();
            DEFAULT_LINK = LINK_SOCKET;
            if (DEFAULT_LINK == LINK_SOCKET) {
                receivedData = getDataBySocket(sendingData, Data.class);
            }
            // This also runs when the socket attempt returned null, so one attempt can cost a
            // failed socket round trip plus an HTTP call.
            if (DEFAULT_LINK == LINK_HTTP || receivedData == null) {
                receivedData = getDataByHttp(Config.transportUrl(), sendingData, Data.class);
            }
            c++;
        }while (c < 3 && receivedData == null);
        return (Data)receivedData;
    }
    /* A private method */
    private static Object getDataByHttp(String url, Object sendingData, Class mappedClass){
        Object receivedData = null;
        try {
            // NotWriteDefaultValue leaves fields holding default values out of the JSON; the text
            // is then URL-encoded and sent as the form field json.
            String sendingMessage = JSON.toJSONString(sendingData, SerializerFeature.NotWriteDefaultValue);
            String receivedMessage = httpPost(url, "json=" + URLEncoder.encode(sendingMessage, "UTF-8"));
            receivedData = JSON.parseObject(receivedMessage, mappedClass);
        }catch (Exception e){
        }
        // Any failure, including a null reply from httpPost, leaves the result null, which the
        // callers treat as a failed attempt.
        return receivedData;
    }
    /* A private method */
    private static Object getDataListByHttp(String url, Object sendingData, Class mappedClass){
        Object receivedData = null;
        try {
            String sendingMessage = JSON.toJSONString(sendingData, SerializerFeature.NotWriteDefaultValue);
            String receivedMessage = httpPost(url, "json=" + URLEncoder.encode(sendingMessage, "UTF-8"));
            // Works like getDataByHttp, except that the reply must be a JSON array and becomes a
            // List of mappedClass.
            receivedData = JSON.parseArray(receivedMessage, mappedClass);
        }catch (Exception e){
        }
        return receivedData;
    }
    /* Sends an object over a socket to a random server and maps the reply to the given class */
    public static Object getDataBySocket(Object sendingData, Class mappedClass){
        // With no server list yet, a background refresh is started, the link is switched to HTTP
        // and null is returned at once, so the caller's HTTP fallback serves this request.
        if (serverLinks == null || serverLinks.isEmpty()) {
            updateServerLinks();
            DEFAULT_LINK = LINK_HTTP;
            return null;
        }
        // One host is picked uniformly at random on each call; for example, with three hosts
        // nextInt(3) returns 0, 1 or 2.
        String serverIP = serverLinks.get(new Random().nextInt(serverLinks.size()));
        Object receivedData = null;
        try {
            Socket socket = new Socket();
            // Connecting may take up to 5 seconds, and each later read waits up to 30 seconds
            // before throwing SocketTimeoutException.
            socket.connect(new InetSocketAddress(serverIP, DEFAULT_SOCKET_PORT), 5000);
            socket.setSoTimeout(30000);
            String sendingMessage = JSON.toJSONString(sendingData, SerializerFeature.NotWriteDefaultValue);
            writeSocketData(socket, sendingMessage);
            String receivedMessage = readSocketData(socket);
            receivedData = JSON.parseObject(receivedMessage, mappedClass);
            socket.close();
        // A SocketTimeoutException will be thrown when the read() operation timeouts
        } catch (SocketTimeoutException e) {
            // Only timeouts raise the socket counter used by findBestLink; other errors just yield
            // null.
            socketTimeouts++;
            lastSocketTimeout = System.currentTimeMillis();
        }catch (Exception e){
        }
        return receivedData;
    }
    /**
     * Long text goes to the debug log in pieces of at most 4000 characters, with a recursive call
     * for the rest; for example, 9000 characters are logged as 4000, 4000 and 1000.
     */
    public static void largeLog(String tag, String content) {
        if (content.length() > 4000) {
            android.util.Log.d(tag, content.substring(0, 4000));
            largeLog(tag, content.substring(4000));
        } else {
            android.util.Log.d(tag, content);
        }
    }
    /* A private method */
    private static Object getDataListBySocket(Object sendingData, Class mappedClass){
        if (serverLinks == null || serverLinks.isEmpty()) {
            updateServerLinks();
            DEFAULT_LINK = LINK_HTTP;
            return null;
        }
        // Mirrors getDataBySocket, except that the decrypted reply is parsed as a JSON array of
        // mappedClass.
        String serverIP = serverLinks.get(new Random().nextInt(serverLinks.size()));
        Object receivedData = null;
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(serverIP, DEFAULT_SOCKET_PORT), 5000);
            socket.setSoTimeout(30000);
            String sendingMessage = JSON.toJSONString(sendingData, SerializerFeature.NotWriteDefaultValue);
            writeSocketData(socket, sendingMessage);
            String receivedMessage = readSocketData(socket);
            receivedData = JSON.parseArray(receivedMessage, mappedClass);
            socket.close();
        // A SocketTimeoutException will be thrown when the read() operation timeouts
        } catch (SocketTimeoutException e) {
            socketTimeouts++;
            lastSocketTimeout = System.currentTimeMillis();
        }catch (Exception e){
        }
        return receivedData;
    }
    /* A private method. Reads a zero-padded length prefix, then the encrypted payload */
    private static String readSocketData(Socket socket) throws Exception{
        InputStream inputStream = socket.getInputStream();
        byte[] prefixBytes = new byte[SECURE_PREFIX_DATA_LENGTH];
        int offset = 0;
        int count = 0;
        // The header can arrive split across reads, so reading repeats until all ten bytes are in
        // or the stream ends.
        while (count != -1 && offset < SECURE_PREFIX_DATA_LENGTH) {
            count = inputStream.read(prefixBytes, offset, SECURE_PREFIX_DATA_LENGTH - offset);
            offset += count;
        }
        // The header is ASCII digits, so "0000001234" parses to 1234; a non-numeric header throws
        // NumberFormatException, which the callers turn into a null result.
        int dataLen = Integer.parseInt(new String(prefixBytes));
        if (dataLen < 0) {
            throw new IOException("Invalid length prefix");
        }
        // The initial capacity is capped at 8192 so that a large declared length is not allocated
        // all at once.
        ByteArrayOutputStream rawStream = new ByteArrayOutputStream(Math.min(dataLen, 8192));
        byte[] chunk = new byte[8192];
        int remaining = dataLen;
        // Up to dataLen bytes are read in chunks of at most 8192; if the stream ends first, only
        // the bytes collected so far are decrypted.
        while (remaining > 0 && (count = inputStream.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
            rawStream.write(chunk, 0, count);
            remaining -= count;
        }
        byte[] rawData = rawStream.toByteArray();
        // The payload is decrypted with the configured key and then decoded as text in the
        // platform charset.
        byte[] decryptedData = Crypt.decryptBytes(Config.encryptionKey(), rawData);
        return decryptedData == null ? null : new String(decryptedData);
    }
    /* A private method. Writes a zero-padded length prefix, then the encrypted payload */
    private static void writeSocketData(Socket socket, String sendingMessage) throws Exception {
        OutputStream outputStream = socket.getOutputStream();
        // The header counts the encrypted bytes, not the JSON text, because the reader collects
        // exactly that many bytes before decrypting.
        byte[] pendingDataBytes = sendingMessage.getBytes("utf-8");
        byte[] dataBytes = Crypt.encryptBytes(Config.encryptionKey(), pendingDataBytes);
        String dataLenStr = dataBytes.length + "";
        while (dataLenStr.length() < SECURE_PREFIX_DATA_LENGTH) dataLenStr = '0' + dataLenStr;
        byte[] dataLenBytes = dataLenStr.getBytes("utf-8");
        outputStream.write(dataLenBytes);
        outputStream.write(dataBytes);
        outputStream.flush();
    }
    /* A private method. The actual http connector */
    private static String connectHttp(String urlStr, String requestMethod, String message) {
        String receivedData = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(30000);
            // A null method leaves the connection's default GET; giving a method also enables
            // output for a request body.
            if (requestMethod != null){
                connection.setRequestMethod(requestMethod);
                connection.setDoOutput(true);
            }
            if (message != null){
                OutputStream outputStream = connection.getOutputStream();
                // The body is written in the platform default charset; httpPost callers here pass
                // URL-encoded form text.
                outputStream.write(message.getBytes());
                outputStream.close();
            }
            BufferedReader reader;
            // Non-200 responses are read from the error stream, and that body is returned just
            // like a normal reply.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            }else {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line reply is joined into one string.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            connection.disconnect();
            receivedData = sb.toString();
        }catch (Exception e){
            // Every failure here, not only timeouts, raises the HTTP counter and returns null.
            httpTimeouts++;
            lastHttpTimeout = System.currentTimeMillis();
        }
        return receivedData;
    }
    /* Sends a simple GET via http, using the above private connectHttp(String urlStr, String requestMethod, String message) method */
    public static String httpGet(String urlStr){
        return connectHttp(urlStr, null, null);
    }
    /* Sends a POST via http, using the above private connectHttp(String urlStr, String requestMethod, String message) method */
    public static String httpPost(String urlStr, String message){
        return connectHttp(urlStr, "POST", message);
    }
    /* Sends a DELETE via http, using the above private connectHttp(String urlStr, String requestMethod, String message) method */
    public static String httpDelete(String urlStr){
        return connectHttp(urlStr, "DELETE", null);
    }
    /* The Network Auto-detector */
    private static int findBestLink() {
        // The current link is kept unless it has failed more than five times with its latest
        // failure inside the last five minutes. For example, six socket timeouts with the last one
        // two minutes ago switch to HTTP and reset the HTTP counter.
        int bestLink = DEFAULT_LINK;
        if (DEFAULT_LINK == LINK_SOCKET) {
            if (System.currentTimeMillis() - lastSocketTimeout < 5 * 60_000) {
                if (socketTimeouts > 5) {
                    httpTimeouts = 0;
                    bestLink = LINK_HTTP;
                } else {
                    bestLink = LINK_SOCKET;
                }
            } else {
                // Once five minutes pass with no new timeout, the counter starts again from zero.
                socketTimeouts = 0;
                bestLink = LINK_SOCKET;
            }
        } else if (DEFAULT_LINK == LINK_HTTP) {
            if (System.currentTimeMillis() - lastHttpTimeout < 5 * 60_000) {
                if (httpTimeouts > 5) {
                    socketTimeouts = 0;
                    bestLink = LINK_SOCKET;
                } else {
                    bestLink = LINK_HTTP;
                }
            } else {
                httpTimeouts = 0;
                bestLink = LINK_HTTP;
            }
        } else {
            // Any other link value falls back to the socket.
            bestLink = LINK_SOCKET;
        }
        return bestLink;
    }

    /**
     * Returns the live list itself, which is null before the first successful refresh.
     */
    public static List<String> getServerLinks() {
        return serverLinks;
    }

    public static void updateServerLinks() {
        // Runs on a new thread so the blocking HTTP call does not hold the caller; every call
        // starts another thread, and the list is replaced only when the reply parses as an array
        // of strings.
        new Thread(() -> {
            try {
                Data sendingData = new Data(null);
                sendingData.requestCode = Codes.REQUEST_GET_AVAILABLE_SERVERS;
                String sendingMessage = JSON.toJSONString(sendingData, SerializerFeature.NotWriteDefaultValue);
                String receivedMessage = TransportDriver.httpPost(Config.transportUrl(), "json=" + URLEncoder.encode(sendingMessage, "UTF-8"));
                serverLinks = JSON.parseArray(receivedMessage, String.class);
                // A received list switches the next attempt back to the socket link.
                DEFAULT_LINK = LINK_SOCKET;
            } catch (Exception e) {
            }
        }).start();
    }

    /* **************************************** GET MAPPING **************************************************************************************************/
    public static List<Mapping> getMapping(Object sendingData){
        List<Mapping> receivedData = null;
        // Unlike getList, the link is chosen once before the retries, so all three attempts start
        // from it, and HTTP is still used whenever the socket path returns null.
        DEFAULT_LINK = findBestLink();
                int c = 0;
                do {
                    if (DEFAULT_LINK == LINK_SOCKET) {
                        receivedData = (List<Mapping>) getDataListBySocket(sendingData, Mapping.class);
                    }
                    if (DEFAULT_LINK == LINK_HTTP || receivedData == null) {
                        receivedData = (List<Mapping>) getDataListByHttp(Config.transportUrl(), sendingData, Mapping.class);
                    }
                    c++;
                } while (c < 3 && receivedData == null);
        return receivedData;
    }

    /* **************************************** GET LIST **************************************************************************************************/
    /*
    / Returns a List of Data objects received from the server after sending another object to the server
    */
    public static List<Data> getList(Object sendingData){
        List<Data> receivedData = null;
        int c = 0;
        do {
            // The link is chosen again before each of up to three attempts, so timeouts from an
            // earlier attempt can switch a later one to HTTP.
            DEFAULT_LINK = findBestLink();
            if (DEFAULT_LINK == LINK_SOCKET) {
                receivedData = (List<Data>) getDataListBySocket(sendingData, Data.class);
            }
            if (DEFAULT_LINK == LINK_HTTP || receivedData == null) {
                receivedData = (List<Data>) getDataListByHttp(Config.transportUrl(), sendingData, Data.class);
            }
            c++;
        } while (c < 3 && receivedData == null);
        return receivedData;
    }
}
